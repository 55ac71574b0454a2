/*
 * Typed, null-safe readers over compound and list tags. Each optional getter first asks the
 * compound whether the key holds the wanted type id, and only then calls the matching raw read;
 * otherwise it returns null. The `Or` and `OrEmpty` variants build on that same check or on the
 * optional getters, returning the caller's fallback or a new empty tag instead of null.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_74087615
import net.minecraft.unmapped.C_79370641
import net.minecraft.unmapped.C_97075175

/**
 * Type ids passed to the key check; the numeric getters use the catch-all id below instead, so an
 * int read also accepts other numeric tags.
 */
private const val BYTE_TYPE = 1
private const val BYTE_ARRAY_TYPE = 7
private const val STRING_TYPE = 8
private const val COMPOUND_TYPE = 10
private const val INT_ARRAY_TYPE = 11
private const val LONG_ARRAY_TYPE = 12

/** Type id that matches any numeric tag. */
private const val NUMERIC_TYPE = 99

/**
 * Null when the key is missing or holds another type, so callers need no separate presence check.
 */
fun C_74087615.optCompound(name: String): C_74087615? =
    if (this.m_14958915(name, COMPOUND_TYPE)) this.m_81819352(name) else null

fun C_74087615.optIntArray(name: String): IntArray? =
    if (this.m_14958915(name, INT_ARRAY_TYPE)) this.m_37023710(name) else null

fun C_74087615.optByteArray(name: String): ByteArray? =
    if (this.m_14958915(name, BYTE_ARRAY_TYPE)) this.m_32985640(name) else null

fun C_74087615.optByte(name: String): Byte? =
    if (this.m_14958915(name, BYTE_TYPE)) this.m_84056038(name) else null

fun C_74087615.optString(name: String): String? =
    if (this.m_14958915(name, STRING_TYPE)) this.m_47517355(name) else null

/** Every key present. */
fun C_74087615.keyNames(): Set<String> = this.m_02596842()

/**
 * Reads each index as a compound and copies them into a new list sized to the count at call time.
 */
fun C_79370641.compounds(): List<C_74087615> =
    List(this.m_89439680()) { this.m_41419071(it) }

val C_79370641.size: Int get() = this.m_89439680()

fun C_79370641.add(element: C_97075175) {
    this.m_43125067(element)
}

/** The tag as a compound, or null if it is another type. */
fun C_97075175.compoundOrNull(): C_74087615? = this as? C_74087615

/**
 * A missing key or a non-numeric tag gives fallback rather than a default zero.
 */
fun C_74087615.getIntOr(name: String, fallback: Int): Int =
    if (this.m_14958915(name, NUMERIC_TYPE)) this.m_35587574(name) else fallback

fun C_74087615.getLongOr(name: String, fallback: Long): Long =
    if (this.m_14958915(name, NUMERIC_TYPE)) this.m_76179339(name) else fallback

fun C_74087615.getFloatOr(name: String, fallback: Float): Float =
    if (this.m_14958915(name, NUMERIC_TYPE)) this.m_93225250(name) else fallback

fun C_74087615.getDoubleOr(name: String, fallback: Double): Double =
    if (this.m_14958915(name, NUMERIC_TYPE)) this.m_61702839(name) else fallback

/**
 * Goes through optString, so a key holding a non-string tag also yields fallback.
 */
fun C_74087615.getStringOr(name: String, fallback: String): String =
    this.optString(name) ?: fallback

/** A missing or non-list entry reads as an empty list. */
fun C_74087615.getListOrEmpty(name: String): C_79370641 =
    (this.m_66736330(name) as? C_79370641) ?: C_79370641()

/** A missing compound reads as an empty compound. */
fun C_74087615.getCompoundOrEmpty(name: String): C_74087615 =
    this.optCompound(name) ?: C_74087615()
