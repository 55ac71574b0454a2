/*
 * Lists the ways a play session can end, each with a fixed wire string, and sends all encoding and
 * decoding through one ApiEnumSerializer delegate.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Reason a play session ended, serialized by its [serializedName].
 */
@Serializable(with = PlayEndReason.Serializer::class)
enum class PlayEndReason(val serializedName: String) {
    Replaced("replaced"),
    Expired("expired"),
    LeaderLeft("leader_left"),
    Cancelled("cancelled"),
    Unknown("unknown");

    object Serializer: KSerializer<PlayEndReason> {
        /**
         * Built from entries, so a new constant joins the wire mapping with no other change here;
         * Unknown is also passed in, and the descriptor and both conversions forward to this
         * delegate.
         */
        private val delegate = ApiEnumSerializer("PlayEndReason", entries, Unknown, PlayEndReason::serializedName)
        override val descriptor: SerialDescriptor = delegate.descriptor
        override fun deserialize(decoder: Decoder): PlayEndReason = delegate.deserialize(decoder)
        override fun serialize(encoder: Encoder, value: PlayEndReason) = delegate.serialize(encoder, value)
    }
}
