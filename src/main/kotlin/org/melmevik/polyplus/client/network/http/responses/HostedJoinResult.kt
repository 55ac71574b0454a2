/*
 * Lists the outcomes of a hosted join, each paired with the lowercase string it is written as, and
 * routes its serialization through the nested Serializer object.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable(with = HostedJoinResult.Serializer::class)
@Suppress("unused")
enum class HostedJoinResult(val serializedName: String) {
    Allowed("allowed"),
    Denied("denied"),
    Expired("expired"),
    Cancelled("cancelled"),
    Unknown("unknown");

    /**
     * Hands every KSerializer method to ApiEnumSerializer, passing it the descriptor name, all
     * entries, Unknown and serializedName as each entry's string.
     */
    object Serializer : KSerializer<HostedJoinResult> by ApiEnumSerializer(
        "HostedJoinResult",
        entries,
        Unknown,
        HostedJoinResult::serializedName,
    )
}
