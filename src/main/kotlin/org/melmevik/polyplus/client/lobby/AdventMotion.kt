/*
 * Holds one door's easing state. aim retargets at a nanosecond timestamp and angle samples at
 * another, so both must come from the same clock.
 */
package org.melmevik.polyplus.client.lobby

/**
 * Eases one door's angle toward a target by elapsed time. [aim] changes nothing when the target has not
 * moved.
 */
class AdventMotion {
    /** The angle the last retarget left; the ease starts here rather than snapping to the new target. */
    private var from = 0.0

    /** The angle the door is easing toward, in degrees. */
    var target = 0.0
        private set
    /**
     * The nanosecond time of the last retarget; length is how long that ease lasts, in seconds.
     */
    private var start = 0L
    private var length = 0.0
    private var bounce = false

    fun aim(next: Double, now: Long, seconds: Double, overshoot: Boolean) {
        if (next == target) return
        // The current drawn angle is sampled before the target changes. This way a retarget
        // mid-ease continues from where the door is, rather than jumping back to the old start.
        from = angle(now)
        target = next
        start = now
        length = seconds
        bounce = overshoot
    }

    /** Jump straight to an angle with no ease. */
    fun snap(next: Double) {
        from = next
        target = next
        // A zero length makes angle return the target at once.
        length = 0.0
    }

    /** Where the door is drawn at [now]: eased from the last angle toward the target, or the target once it has been reached. */
    fun angle(now: Long): Double {
        // A zero or negative duration passed to aim also gives an instant jump.
        if (length <= 0) return target

        // Converts elapsed nanoseconds into a fraction of the ease. For example, 0.25 s into a 0.5
        // s ease gives t = 0.5.
        val t = (now - start) / NANOS / length
        if (t >= 1.0) return target
        val eased = if (bounce) AdventSwing.overshoot(t) else AdventSwing.smooth(t)
        return from + (target - from) * eased
    }

    private companion object {
        const val NANOS = 1_000_000_000.0
    }
}
