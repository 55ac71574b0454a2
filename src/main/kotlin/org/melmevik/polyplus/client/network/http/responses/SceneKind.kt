/*
 * Lists scene kinds, each paired with a lowercase wire string, and serializes them through a
 * nested serializer that forwards each call to one shared ApiEnumSerializer.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = SceneKind.Serializer::class)
enum class SceneKind(val serializedName: String) {
    Bundled("bundled"),
    Capture("capture"),
    Unknown("unknown"),
    ;

    object Serializer : KSerializer<SceneKind> {
        /**
         * Built once from all entries, the Unknown entry and the serializedName getter, so the
         * wire strings come from the constructor values.
         */
        private val delegate = ApiEnumSerializer(
            "SceneKind",
            entries,
            Unknown,
            SceneKind::serializedName,
        )

        override val descriptor: SerialDescriptor get() = delegate.descriptor
        override fun serialize(encoder: Encoder, value: SceneKind) = delegate.serialize(encoder, value)
        override fun deserialize(decoder: Decoder) = delegate.deserialize(decoder)
    }
}
