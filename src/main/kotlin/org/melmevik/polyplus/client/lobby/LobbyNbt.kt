/*
 * Extension helpers that let lobby code read NBT compounds, lists and single tags with Kotlin null
 * checks and elvis defaults instead of handling Optional values.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag

// Mojang's NBT API returns Optional values; these helpers unwrap them to nullable results.
internal fun CompoundTag.optCompound(name: String): CompoundTag? = getCompound(name).orElse(null)
internal fun CompoundTag.optIntArray(name: String): IntArray? = getIntArray(name).orElse(null)
internal fun CompoundTag.optLongArray(name: String): LongArray? = getLongArray(name).orElse(null)
internal fun CompoundTag.optByteArray(name: String): ByteArray? = getByteArray(name).orElse(null)
internal fun CompoundTag.optByte(name: String): Byte? = getByte(name).orElse(null)
internal fun CompoundTag.optString(name: String): String? = getString(name).orElse(null)
internal fun CompoundTag.keyNames(): Set<String> = keySet()
/**
 * Collects the list's compound entries eagerly into a List, so the result can be iterated more
 * than once.
 */
internal fun ListTag.compounds(): List<CompoundTag> = compoundStream().toList()
/**
 * Works on any Tag, such as an element taken from a ListTag, and gives null when it is not a
 * compound.
 */
internal fun Tag.compoundOrNull(): CompoundTag? = asCompound().orElse(null)
internal fun Tag.stringOrNull(): String? = asString().orElse(null)
