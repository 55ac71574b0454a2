/*
 * Converts PetPlay to and from the wire format. It always writes the wire name string. When
 * reading JSON, it accepts either an unquoted boolean, passed to ofSwitch, or a string, passed to
 * ofWire. Other decoders go straight to a string.
 */
package org.melmevik.polyplus.client.pets

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Reads a pet setting that is either a boolean switch or a wire name string; anything that is not
 * a JSON primitive falls back to EVERYONE. Encodes as the wire name.
 */
object PetPlaySerializer : KSerializer<PetPlay> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("PetPlay", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: PetPlay) {
        encoder.encodeString(value.wireName)
    }

    override fun deserialize(decoder: Decoder): PetPlay {
        // Without a JSON decoder the raw shape can't be inspected, so only the wire name form can
        // be read.
        if (decoder !is JsonDecoder) return PetPlay.ofWire(decoder.decodeString())
        val element = decoder.decodeJsonElement()
        if (element !is JsonPrimitive) return PetPlay.EVERYONE
        // The isString check keeps a quoted "true" on the wire name path; only an unquoted true or
        // false reaches ofSwitch.
        if (!element.isString) element.booleanOrNull?.let { return PetPlay.ofSwitch(it) }
        return PetPlay.ofWire(element.content)
    }
}
