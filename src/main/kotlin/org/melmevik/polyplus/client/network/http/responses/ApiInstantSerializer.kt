/*
 * Maps a java.time.Instant to the backend's ISO-8601 text and back, for fields such as
 * CosmeticStoreInfo.createdAt.
 */
package org.melmevik.polyplus.client.network.http.responses

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A point in time as the backend writes it: an ISO-8601 instant such as "2026-12-01T00:00:00Z". */
object ApiInstantSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ApiInstant", PrimitiveKind.STRING)

    /**
     * toString writes the same ISO-8601 form that parse reads back.
     */
    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toString())

    /**
     * A string that isn't an ISO-8601 instant throws here and fails the decode, because there is
     * no fallback value.
     */
    override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}
