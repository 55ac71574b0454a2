package org.melmevik.polyplus.client.network.http.responses

import org.melmevik.polyplus.libs.serialization.KSerializer
import org.melmevik.polyplus.libs.serialization.Serializable
import org.melmevik.polyplus.libs.serialization.descriptors.SerialDescriptor
import org.melmevik.polyplus.libs.serialization.encoding.Decoder
import org.melmevik.polyplus.libs.serialization.encoding.Encoder

@Serializable(with = PartyInviteStatus.Serializer::class)
enum class PartyInviteStatus(
    val serializedName: String,
) {
    /**
     * PartyInvite also uses this as its status when the field is absent.
     */
    Pending("pending"),
    Accepted("accepted"),
    Declined("declined"),
    Cancelled("cancelled"),
    Expired("expired"),
    /**
     * This is the fallback passed to the serializer, so keep it when statuses are added.
     */
    Unknown("unknown");

    /**
     * Delegates to ApiEnumSerializer, passing serializedName as the transport name. Renaming a
     * constant leaves its JSON string unchanged, but editing serializedName changes it.
     */
    object Serializer : KSerializer<PartyInviteStatus> {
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

        override fun deserialize(decoder: Decoder): PartyInviteStatus {
            return delegate.deserialize(decoder)
        }
    }
}
