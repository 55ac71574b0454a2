/*
 * Models a slot's status as an enum whose serializer forwards every call to a single shared
 * ApiEnumSerializer, the same setup as the other response enums.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = SlotStatus.Serializer::class)
enum class SlotStatus(val serializedName: String) {
    Upcoming("upcoming"),
    Claimable("claimable"),
    Claimed("claimed"),
    Missed("missed"),
    Unknown("unknown");

    object Serializer : KSerializer<SlotStatus> {
        /**
         * Uses SlotStatus.entries, so added constants are covered automatically; the "SlotStatus"
         * name, Unknown and each constant's serializedName string are handed to the shared
         * serializer.
         */
        private val delegate = ApiEnumSerializer(
            "SlotStatus",
            SlotStatus.entries,
            Unknown,
            SlotStatus::serializedName,
        )

        override val descriptor: SerialDescriptor get() = delegate.descriptor
        override fun serialize(encoder: Encoder, value: SlotStatus) = delegate.serialize(encoder, value)
        override fun deserialize(decoder: Decoder): SlotStatus = delegate.deserialize(decoder)
    }
}
