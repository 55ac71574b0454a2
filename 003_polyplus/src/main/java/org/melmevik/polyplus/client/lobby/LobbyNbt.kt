/*
 * Wraps the Optional-returning NBT getters as nullable extension functions, so lobby code can
 * chain lookups with ?. and ?: and an empty Optional becomes null.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.class_2487
import net.minecraft.class_2499
import net.minecraft.class_2520

// Nullable wrappers over the Optional-returning NBT getters.

fun class_2487.optCompound(name: String): class_2487? = method_10562(name).orElse(null)
fun class_2487.optIntArray(name: String): IntArray? = method_10561(name).orElse(null)
fun class_2487.optLongArray(name: String): LongArray? = method_10565(name).orElse(null)
fun class_2487.optByteArray(name: String): ByteArray? = method_10547(name).orElse(null)
fun class_2487.optByte(name: String): Byte? = method_10571(name).orElse(null)
fun class_2487.optString(name: String): String? = method_10558(name).orElse(null)

fun class_2487.keyNames(): Set<String> = method_10541()

/**
 * Collects the getter's result into a List, so callers can index it and walk it more than once.
 */
fun class_2499.compounds(): List<class_2487> = method_68589().toList()
fun class_2520.compoundOrNull(): class_2487? = method_68571().orElse(null)
fun class_2520.stringOrNull(): String? = method_68658().orElse(null)
