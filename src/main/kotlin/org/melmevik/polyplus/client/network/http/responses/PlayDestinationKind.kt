/*
 * Lists the kinds of play destination, each paired with a serializedName string. The @Serializable
 * annotation routes encoding and decoding to the nested Serializer, which passes the descriptor
 * and both directions unchanged to one shared ApiEnumSerializer.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = PlayDestinationKind.Serializer::class)
enum class PlayDestinationKind(val serializedName: String) {
    Server("server"),
    World("world"),
    Unknown("unknown"),
    ;

    object Serializer : KSerializer<PlayDestinationKind> {
        /**
         * Built once per object from every entry, Unknown and the serializedName getter, so each
         * call reuses the same delegate.
         */
        private val delegate = ApiEnumSerializer("PlayDestinationKind", entries, Unknown, PlayDestinationKind::serializedName)
        override val descriptor: SerialDescriptor get() = delegate.descriptor
        override fun serialize(encoder: Encoder, value: PlayDestinationKind) = delegate.serialize(encoder, value)
        override fun deserialize(decoder: Decoder): PlayDestinationKind = delegate.deserialize(decoder)
    }
}
