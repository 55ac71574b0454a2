/*
 * Derives each tick's swirl radius, angle and motes from the tick alone, so any tick can be
 * recomputed. Everything eases in over CAP_TICKS and then holds.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.PI
import kotlin.math.roundToInt

/**
 * The swirl's shape as a pure function of the anticipation tick.
 */
internal object AnticipationPlan {
    /** The tick at which the ramp tops out. */
    const val CAP_TICKS = 60
    private const val RADIUS_WIDE = 0.9
    private const val RADIUS_TIGHT = 0.4
    private const val SPIN_BASE = 0.22 // rad/tick
    private const val SPIN_GAIN = 0.30 // rad/tick², the whirlwind
    private const val MOTES_MIN = 1
    private const val MOTES_MAX = 4
    private const val HEIGHT_LOW = 0.15
    private const val HEIGHT_RISE = 0.55

    /** Smoothstep of the 0..CAP ramp: zero slope at both ends. */
    fun ramp(tick: Int): Double {
        // Example: tick 30 gives t 0.5 and a ramp of 0.5. Negative ticks clamp to 0.
        val t = tick.coerceIn(0, CAP_TICKS).toDouble() / CAP_TICKS
        return t * t * (3.0 - 2.0 * t)
    }

    /** The swirl's radius this tick, narrowing from wide to tight along the ramp. */
    fun radius(tick: Int): Double = RADIUS_WIDE + (RADIUS_TIGHT - RADIUS_WIDE) * ramp(tick)

    /**
     * Swirl angle in radians: the rate grows until CAP_TICKS, then holds.
     */
    fun spin(tick: Int): Double {
        val t = tick.coerceAtLeast(0).toDouble()
        val held = minOf(t, CAP_TICKS.toDouble())
        // Integrates a rate of SPIN_BASE plus SPIN_GAIN * tick / CAP_TICKS. The quadratic part
        // stops growing at CAP_TICKS, after which a linear SPIN_GAIN term takes over. At tick 60:
        // 13.2 + 9 = 22.2 rad.
        return SPIN_BASE * t + SPIN_GAIN * held * held / (2.0 * CAP_TICKS) + SPIN_GAIN * (t - held)
    }

    /**
     * The motes revolving above the held gift, more of them and higher as the ramp
     * climbs; none with reduced motion or particles off.
     */
    fun motes(tick: Int, reduced: Boolean, particles: Boolean): List<SwirlMote> {
        if (reduced || !particles || tick < 0) return emptyList()
        val eased = ramp(tick)
        // Rounds between 1 and 4 motes. Tick 30 gives 1 + round(1.5) = 3.
        val count = MOTES_MIN + (eased * (MOTES_MAX - MOTES_MIN)).roundToInt()
        val spin = spin(tick)
        val radius = radius(tick)
        val height = HEIGHT_LOW + HEIGHT_RISE * eased
        // Motes are spaced evenly around the circle, all offset by the shared spin angle.
        return List(count) { SwirlMote(spin + 2 * PI * it / count, radius, height) }
    }
}
