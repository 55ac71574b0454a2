package org.melmevik.polyplus.client.utils

/** Easing curves for the lobby's and the pause screen's motion, over a progress clamped to 0..1. */
object Easing {
    /** 3t² − 2t³: eases in and out, level at both ends. */
    @JvmStatic
    fun smoothstep(t: Float): Float = t.coerceIn(0f, 1f).let { it * it * (3f - 2f * it) }

    @JvmStatic
    fun smoothstep(t: Double): Double = t.coerceIn(0.0, 1.0).let { it * it * (3.0 - 2.0 * it) }

    /** 6t⁵ − 15t⁴ + 10t³: like [smoothstep], with its second derivative level at both ends too. */
    @JvmStatic
    fun smootherstep(t: Float): Float = t.coerceIn(0f, 1f).let { it * it * it * (it * (it * 6f - 15f) + 10f) }

    @JvmStatic
    fun smootherstep(t: Double): Double = t.coerceIn(0.0, 1.0).let { it * it * it * (it * (it * 6.0 - 15.0) + 10.0) }
}
