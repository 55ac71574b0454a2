package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.Serializable

/** One store order of the account's purchase history: who took the payment, how much, and where it stands. */
@Serializable
data class TransactionInfo(
    val id: String,
    val provider: Provider = Provider("store"),
    val amount: Double? = null,
    val currency: String = "USD",
    val status: TransactionStatus = TransactionStatus.Unknown,
) {
    /** The payment provider that took the order, as the backend names it. */
    @Serializable
    @JvmInline
    value class Provider(val name: String) {
        val displayName: String get() = name.replaceFirstChar(Char::titlecase)
    }
}
