package org.melmevik.polyplus.client.network.http.responses

import org.melmevik.polyplus.libs.serialization.KSerializer
import org.melmevik.polyplus.libs.serialization.Serializable
import org.melmevik.polyplus.libs.serialization.descriptors.SerialDescriptor
import org.melmevik.polyplus.libs.serialization.encoding.Decoder
import org.melmevik.polyplus.libs.serialization.encoding.Encoder

@Serializable(with = PartyInvitePolicy.Serializer::class)
enum class PartyInvitePolicy(
    val serializedName: String,
) {
    Leader("leader"),
    Members("members"),
    /**
     * This is the fallback given to the serializer, so keep it when other values are added or
     * removed.
     */
    Unknown("unknown");

    /**
     * Wraps ApiEnumSerializer, passing serializedName as the transport name and Unknown as the
     * fallback. The JSON string therefore comes from serializedName, not from the constant's name.
     */
    object Serializer : KSerializer<PartyInvitePolicy> {
        private val delegate = ApiEnumSerializer(
            name = "PartyInvitePolicy",
            entries = entries,
            fallback = Unknown,
            transportName = PartyInvitePolicy::serializedName,
        )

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
