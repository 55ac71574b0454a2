/*
 * Enumerates the play reasons the API can report, each paired with a lowercase wire string, with
 * encoding and decoding delegated to ApiEnumSerializer under the serial name "PlayReason".
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = PlayReason.Serializer::class)
enum class PlayReason(val serializedName: String) {
    Version("version"),
    Unreachable("unreachable"),
    Mods("mods"),
    Full("full"),
    Kicked("kicked"),
    Other("other"),
    Unknown("unknown");

    object Serializer: KSerializer<PlayReason> {
        /**
         * Changing any serializedName alters the text sent and expected on the wire; entries and
         * Unknown go to this one delegate, which all three overrides share.
         */
        private val delegate = ApiEnumSerializer("PlayReason", entries, Unknown, PlayReason::serializedName)
        override val descriptor: SerialDescriptor = delegate.descriptor
        override fun deserialize(decoder: Decoder): PlayReason = delegate.deserialize(decoder)
        override fun serialize(encoder: Encoder, value: PlayReason) = delegate.serialize(encoder, value)
    }
}
