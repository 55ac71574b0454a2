/*
 * Maps voice transport values to and from their lowercase wire strings through a custom serializer
 * that hands all encoding and decoding to a shared ApiEnumSerializer configured with this enum's
 * entries.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = VoiceTransport.Serializer::class)
enum class VoiceTransport(val serializedName: String) {
    Rtc("rtc"),
    P2p("p2p"),
    /**
     * Passed to the delegate as unknownValue; it also has its own wire string, so it serializes
     * like the other entries.
     */
    Unknown("unknown");

    internal object Serializer : KSerializer<VoiceTransport> {
        private val delegate = ApiEnumSerializer(
            name = "VoiceTransport",
            values = VoiceTransport.entries,
            unknownValue = Unknown,
            serializedName = { it.serializedName },
        )

        override val descriptor: SerialDescriptor get() = delegate.descriptor
        override fun serialize(encoder: Encoder, value: VoiceTransport) = delegate.serialize(encoder, value)
        override fun deserialize(decoder: Decoder) = delegate.deserialize(decoder)
    }
}
