/*
 * Decodes an order's status string through ApiEnumSerializer, so a status this client doesn't list
 * reads as Unknown rather than failing the purchase history.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Where a store order stands, with the word the purchase history shows for it. */
@Serializable(with = TransactionStatus.Serializer::class)
enum class TransactionStatus(val serializedName: String, val displayName: String) {
    Completed("completed", "Completed"),
    Pending("pending", "Pending"),
    Failed("failed", "Failed"),
    Refunded("refunded", "Refunded"),
    PartiallyRefunded("partially_refunded", "Partially refunded"),
    Chargeback("chargeback", "Chargeback"),
    Unknown("unknown", "Unknown");

    /**
     * Matching uses serializedName, not displayName, so "partially_refunded" decodes to
     * PartiallyRefunded, and encoding writes that same snake_case word back.
     */
    object Serializer : KSerializer<TransactionStatus> by ApiEnumSerializer("TransactionStatus", entries, Unknown, TransactionStatus::serializedName)
}
