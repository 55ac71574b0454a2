/*
 * Lists the reasons a play can end, each paired with a serializedName string. Its nested
 * Serializer is the one named in @Serializable, and it hands the descriptor, serialize and
 * deserialize unchanged to a single ApiEnumSerializer built from these entries.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = PlayEndReason.Serializer::class)
enum class PlayEndReason(val serializedName: String) {
    Replaced("replaced"),
    Expired("expired"),
    /**
     * The serialized string is snake_case, so it differs from the constant's own name.
     */
    LeaderLeft("leader_left"),
    Cancelled("cancelled"),
    Unknown("unknown"),
    ;

    object Serializer : KSerializer<PlayEndReason> {
        private val delegate = ApiEnumSerializer("PlayEndReason", entries, Unknown, PlayEndReason::serializedName)
        override val descriptor: SerialDescriptor get() = delegate.descriptor
        override fun serialize(encoder: Encoder, value: PlayEndReason) = delegate.serialize(encoder, value)
        override fun deserialize(decoder: Decoder): PlayEndReason = delegate.deserialize(decoder)
    }
}
