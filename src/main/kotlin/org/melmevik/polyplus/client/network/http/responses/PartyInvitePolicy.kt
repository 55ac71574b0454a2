/*
 * Defines the party invite policy values with their wire strings. Encoding and decoding go through
 * a shared ApiEnumSerializer delegate, which is given Unknown as its fallback.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = PartyInvitePolicy.Serializer::class)
enum class PartyInvitePolicy(
    val serializedName: String,
) {
    Leader("leader"),
    Members("members"),
    Unknown("unknown");

    object Serializer : KSerializer<PartyInvitePolicy> {
        /**
         * The delegate receives all three constants, with serializedName supplying each constant's
         * transport string.
         */
        private val delegate = ApiEnumSerializer(
            name = "PartyInvitePolicy",
            entries = entries,
            fallback = Unknown,
            transportName = PartyInvitePolicy::serializedName,
        )

        /**
         * Exposing the delegate's descriptor keeps the declared schema consistent with what
         * serialize and deserialize actually handle.
         */
        override val descriptor: SerialDescriptor
            get() = delegate.descriptor

        override fun serialize(encoder: Encoder, value: PartyInvitePolicy) {
            delegate.serialize(encoder, value)
        }

        override fun deserialize(decoder: Decoder): PartyInvitePolicy {
            return delegate.deserialize(decoder)
        }
    }
}
