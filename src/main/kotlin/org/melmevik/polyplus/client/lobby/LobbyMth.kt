/*
 * Float, double and int clamps go through coerceIn, the lerps are computed inline, and degree
 * wrapping, floor and ceil forward to static game methods.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_45510667

/** Math helpers for the lobby, partly delegating to the game's own. */
object LobbyMth {
    /**
     * coerceIn throws when low is greater than high.
     */
    fun clamp(value: Float, low: Float, high: Float): Float = value.coerceIn(low, high)

    fun clamp(value: Double, low: Double, high: Double): Double = value.coerceIn(low, high)

    fun clamp(value: Int, low: Int, high: Int): Int = value.coerceIn(low, high)

    /**
     * Unclamped: amount 0 gives from, 1 gives to, and values outside 0..1 extrapolate, e.g.
     * lerp(2, 1, 3) = 1 + 2 * 2 = 5.
     */
    fun lerp(amount: Float, from: Float, to: Float): Float = from + (to - from) * amount

    fun lerp(amount: Double, from: Double, to: Double): Double = from + (to - from) * amount

    fun wrapDegrees(value: Float): Float = C_45510667.m_83449261(value)

    fun wrapDegrees(value: Double): Double = C_45510667.m_26112402(value)

    fun floor(value: Double): Int = C_45510667.m_80489169(value)

    fun floor(value: Float): Int = C_45510667.m_44742066(value)

    fun ceil(value: Double): Int = C_45510667.m_78771816(value)
}
