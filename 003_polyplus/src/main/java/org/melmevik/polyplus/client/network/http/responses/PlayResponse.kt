/*
 * Enumerates the states a play request can report back, each mapped to a wire string, with the
 * Serializer object forwarding its descriptor, decoding and encoding to one ApiEnumSerializer.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = PlayResponse.Serializer::class)
enum class PlayResponse(val serializedName: String) {
    Joining("joining"),
    Cancelled("cancelled"),
    Busy("busy"),
    Incompatible("incompatible"),
    Joined("joined"),
    Failed("failed"),
    Unknown("unknown");

    object Serializer: KSerializer<PlayResponse> {
        /**
         * The serial name "PlayResponse", all entries, Unknown and the serializedName getter
         * configure this delegate, which is created once when the Serializer object is
         * initialized.
         */
        private val delegate = ApiEnumSerializer("PlayResponse", entries, Unknown, PlayResponse::serializedName)
        override val descriptor: SerialDescriptor = delegate.descriptor
        override fun deserialize(decoder: Decoder): PlayResponse = delegate.deserialize(decoder)
        override fun serialize(encoder: Encoder, value: PlayResponse) = delegate.serialize(encoder, value)
    }
}
