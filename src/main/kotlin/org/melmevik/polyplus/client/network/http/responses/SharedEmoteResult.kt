/*
 * Maps a shared emote result to an enum whose custom serializer forwards its descriptor, serialize
 * and deserialize to one ApiEnumSerializer, created once inside the Serializer singleton.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = SharedEmoteResult.Serializer::class)
enum class SharedEmoteResult(val serializedName: String) {
    Accepted("accepted"),
    Declined("declined"),
    Expired("expired"),
    Cancelled("cancelled"),
    Unknown("unknown");

    object Serializer : KSerializer<SharedEmoteResult> {
        /**
         * Built from entries, so a new constant is included without edits here; Unknown and the
         * serializedName mapping are passed in too, so editing a lowercase string changes which
         * constant it pairs with.
         */
        private val delegate = ApiEnumSerializer(
            "SharedEmoteResult",
            SharedEmoteResult.entries,
            Unknown,
            SharedEmoteResult::serializedName,
        )

        override val descriptor: SerialDescriptor get() = delegate.descriptor
        override fun serialize(encoder: Encoder, value: SharedEmoteResult) = delegate.serialize(encoder, value)
        override fun deserialize(decoder: Decoder): SharedEmoteResult = delegate.deserialize(decoder)
    }
}
