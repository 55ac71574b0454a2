/*
 * Defines the privacy levels for shared emotes, each paired with the lowercase string used for it
 * in JSON, and uses ApiEnumSerializer for conversion in place of the default enum serializer.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable(with = SharedEmotePrivacy.Serializer::class)
enum class SharedEmotePrivacy(val serializedName: String) {
    Everyone("everyone"),
    Friends("friends"),
    Nobody("nobody"),
    Unknown("unknown");

    // Values the server doesn't know map to Unknown
    object Serializer : KSerializer<SharedEmotePrivacy> by ApiEnumSerializer(
        "SharedEmotePrivacy",
        entries,
        Unknown,
        SharedEmotePrivacy::serializedName,
    )
}
