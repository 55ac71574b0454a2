/*
 * Maps player statuses to and from serialized names through a custom serializer that forwards
 * descriptor, serialize and deserialize to one ApiEnumSerializer instance.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = PlayerStatus.Serializer::class)
enum class PlayerStatus(val serializedName: String) {
    Online("online"),
    Offline("offline"),
    Unknown("unknown");

    object Serializer : KSerializer<PlayerStatus> {
        /**
         * Built once for the Serializer object, it receives every entry, Unknown as a separate
         * argument, and serializedName as the name getter.
         */
        private val delegate = ApiEnumSerializer(
            "PlayerStatus",
            PlayerStatus.entries,
            PlayerStatus.Unknown,
            PlayerStatus::serializedName,
        )

        override val descriptor: SerialDescriptor
            get() = delegate.descriptor

        override fun serialize(encoder: Encoder, value: PlayerStatus) =
            delegate.serialize(encoder, value)

        override fun deserialize(decoder: Decoder): PlayerStatus =
            delegate.deserialize(decoder)
    }
}
