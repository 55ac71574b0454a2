/*
 * Gathers the door-swing angles, durations and rattle constants, plus two easing curves that clamp
 * t to 0..1 before shaping it.
 */
package org.melmevik.polyplus.client.lobby

/** Shared door-swing motion constants and easings. */
internal object AdventSwing {
    /** The open lid's angle. */
    const val OPEN = 100.0

    /** The tease's tilt, and the seconds of the open and tease motions. */
    const val TEASE = 8.0
    const val OPEN_SECONDS = 0.7
    const val TEASE_SECONDS = 0.25

    /** The idle rattle's amplitude and rate. */
    const val RATTLE = 2.5
    const val RATTLE_RATE = 42.0

    private const val BACK = 1.2

    /** Exceeds 1 then settles back to it. */
    fun overshoot(t: Double): Double {
        val u = t.coerceIn(0.0, 1.0) - 1.0
        // With u = t - 1 the curve is 0 at t 0 and 1 at t 1. At t 0.8, u is -0.2, which gives 1 -
        // 0.0176 + 0.048 ≈ 1.03, just past the target.
        return 1.0 + (BACK + 1.0) * u * u * u + BACK * u * u
    }

    /** Smoothstep ease, with no overshoot. */
    fun smooth(t: Double): Double {
        val u = t.coerceIn(0.0, 1.0)
        return u * u * (3.0 - 2.0 * u)
    }
}
