/*
 * Lists the lifecycle states of a party invite, each paired with its lowercase wire string. The
 * Serializer object forwards every call to an ApiEnumSerializer built from these entries, with
 * Unknown as the fallback.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = PartyInviteStatus.Serializer::class)
enum class PartyInviteStatus(
    val serializedName: String,
) {
    Pending("pending"),
    Accepted("accepted"),
    Declined("declined"),
    Cancelled("cancelled"),
    Expired("expired"),
    Unknown("unknown");

    object Serializer : KSerializer<PartyInviteStatus> {
        /**
         * Built once per object and reused for every call; serializedName is what appears on the
         * wire instead of the constant name.
         */
        private val delegate = ApiEnumSerializer(
            name = "PartyInviteStatus",
            entries = entries,
            fallback = Unknown,
            transportName = PartyInviteStatus::serializedName,
        )

        override val descriptor: SerialDescriptor
            get() = delegate.descriptor

        override fun serialize(encoder: Encoder, value: PartyInviteStatus) {
            delegate.serialize(encoder, value)
        }

        /**
         * Whatever the delegate returns for an unlisted string is what PartyInvite.status
         * receives.
         */
        override fun deserialize(decoder: Decoder): PartyInviteStatus {
            return delegate.deserialize(decoder)
        }
    }
}
