/*
 * Decides how much detail cosmetics get from frame timing plus each cosmetic's order and distance.
 * sample smooths each frame's cost and moves pressure one step only after a run of consecutive
 * frames above the budget or below its recovery fraction. level then turns that pressure, a
 * cosmetic's stack position and its camera distance into full, reduced or minimal detail, and
 * reset returns to full detail.
 */
package org.melmevik.polyplus.client.cosmetics.render

/**
 * Adaptive quality budget: when the cosmetic pipeline runs hot, the detail pressure is stepped up with
 * hysteresis, and stepped back down once there is headroom again. Fed one sample per frame.
 */
class DetailBudget(
    private val budgetNanos: Long = BUDGET_NANOS,
    private val raiseFrames: Int = RAISE_FRAMES,
    private val recoverFrames: Int = RECOVER_FRAMES,
) {
    /** Current quality step: 0 = full, MAX_PRESSURE = coarsest. */
    var pressure = 0
        private set

    /** Smoothed frame-block time in nanoseconds. */
    var averageNanos = 0.0
        private set

    /**
     * Consecutive-frame counters for the raise and recover runs; any frame outside a run's band
     * zeroes it.
     */
    private var over = 0
    private var under = 0

    /** Folds one frame's cosmetic-block time in and returns the (possibly changed) pressure. */
    fun sample(nanos: Long): Int {
        // Exponential average with weight 1/8: starting from 0, a steady 2 ms frame gives 0.25 ms,
        // then about 0.47 ms, so a spike takes several frames to cross the budget. Negative
        // samples count as zero.
        averageNanos += SMOOTHING * (nanos.coerceAtLeast(0L) - averageNanos)
        when {
            averageNanos > budgetNanos -> {
                under = 0
                if (++over >= raiseFrames) {
                    over = 0
                    if (pressure < MAX_PRESSURE) pressure++
                }
            }

            // Headroom, not "not over": the gap between the thresholds is the hysteresis band that stops
            // the quality level from flapping.
            averageNanos < budgetNanos * RECOVER_FRACTION -> {
                over = 0
                if (++under >= recoverFrames) {
                    under = 0
                    if (pressure > 0) pressure--
                }
            }

            else -> {
                over = 0
                under = 0
            }
        }
        return pressure
    }

    fun reset() {
        pressure = 0
        averageNanos = 0.0
        over = 0
        under = 0
    }

    companion object {
        /** Per-frame cosmetic-block budget: 1.5 ms. */
        const val BUDGET_NANOS = 1_500_000L
        const val RAISE_FRAMES = 15
        const val RECOVER_FRAMES = 120

        /** The smoothed value only counts as real headroom below this fraction of the budget, so one
         * cheap frame can't bounce the quality level back up. */
        const val RECOVER_FRACTION = 0.6
        const val SMOOTHING = 0.125

        /** Pressure steps that each halve the full-detail limit; beyond them, high orders drop to the
         * minimal level. */
        const val FULL_STEPS = 3
        const val MAX_PRESSURE = FULL_STEPS + 3

        /** Past [FULL_STEPS], orders at or above this count (halved per further step) drop to the
         * minimal level. */
        const val REDUCED_KEEP = 32

        /** Past this squared distance the minimal level is used; a NaN distance counts as infinitely
         * far. */
        const val MINIMAL_DISTANCE_SQ = 4096.0 // 64 blocks

        /**
         * Selects a cosmetic's detail level from its stack [order], its camera [distanceSq] and the
         * adaptive [pressure]. Returns 0 = full quality, 1 = reduced, 2 = minimal.
         */
        fun level(order: Int, distanceSq: Double, fullDistanceSq: Double, fullLimit: Int, pressure: Int): Int {
            val distanceSq = if (distanceSq.isNaN()) Double.POSITIVE_INFINITY else distanceSq
            if (MINIMAL_DISTANCE_SQ > 0 && distanceSq > MINIMAL_DISTANCE_SQ) return 2
            // Pressure 4 drops orders 32 and up to minimal, pressure 5 orders 16 and up, pressure
            // 6 orders 8 and up, regardless of distance.
            if (pressure > FULL_STEPS && order >= (REDUCED_KEEP shr (pressure - FULL_STEPS - 1))) return 2
            // Halving stops at FULL_STEPS, so a fullLimit of 16 gives 16, 8, 4, 2 for pressure 0
            // to 3 and stays 2 above that.
            val full = fullLimit shr pressure.coerceAtMost(FULL_STEPS)
            return if (distanceSq <= fullDistanceSq && order < full) 0 else 1
        }
    }
}
