/*
 * Maps each party-left reason to a lowercase string and routes all encoding and decoding through
 * one object serializer that forwards to a shared API enum serializer.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = PartyLeftReason.Serializer::class)
enum class PartyLeftReason(val serializedName: String) {
    /**
     * The serializer's lambda reads this string argument, not the constant's name, as each entry's
     * wire value, so Kicked is written as kicked.
     */
    Left("left"),
    Kicked("kicked"),
    Disbanded("disbanded"),
    Expired("expired"),
    Unknown("unknown");

    object Serializer : KSerializer<PartyLeftReason> {
        /**
         * Entries are named by serializedName, so renaming a constant leaves the JSON unchanged;
         * Unknown is passed alongside all entries.
         */
        private val delegate = ApiEnumSerializer("PartyLeftReason", PartyLeftReason.entries, PartyLeftReason.Unknown) { it.serializedName }

        /**
         * The descriptor and both directions come from the same delegate, so the reported schema
         * and the encoded data stay consistent.
         */
        override val descriptor: SerialDescriptor
            get() = delegate.descriptor

        override fun serialize(
            encoder: Encoder,
            value: PartyLeftReason
        ) = delegate.serialize(encoder, value)

        override fun deserialize(decoder: Decoder): PartyLeftReason = delegate.deserialize(decoder)
    }
}
