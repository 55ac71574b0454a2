package org.melmevik.polyplus.client.network.http.responses

import kotlin.enums.EnumEntries
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * An API enum as the backend's string for each constant; a string this client doesn't know (a
 * value newer than the client) reads as [unknownValue] instead of failing the whole answer.
 */
class ApiEnumSerializer<T : Enum<T>>(
    name: String,
    values: List<T>,
    private val unknownValue: T,
    private val serializedName: (T) -> String,
) : KSerializer<T> {
    constructor(name: String, entries: EnumEntries<T>, fallback: T, transportName: (T) -> String) :
        this(name, entries as List<T>, fallback, transportName)

    private val byName = values.associateBy(serializedName)

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("org.melmevik.polyplus.$name", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(serializedName(value))

    override fun deserialize(decoder: Decoder): T = byName[decoder.decodeString()] ?: unknownValue
}
