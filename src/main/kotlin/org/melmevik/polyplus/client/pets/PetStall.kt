/*
 * Tracks the best distance to the current target index and counts calls that make too little gain,
 * starting over whenever the index changes.
 */
package org.melmevik.polyplus.client.pets

/**
 * A no-progress watchdog: [stuck] fires when the pet spends [STUCK_TICKS] ticks in a row on the same
 * target without getting [PROGRESS_BLOCKS] blocks closer than its best so far.
 */
class PetStall {
    private var index = -1
    private var best = Double.POSITIVE_INFINITY
    private var ticks = 0

    fun reset() {
        index = -1
        best = Double.POSITIVE_INFINITY
        ticks = 0
    }

    /** Feed one tick's progress measurement; true when the pet counts as stuck, which also resets the watchdog. */
    fun stuck(index: Int, distance: Double): Boolean {
        // Small gains don't move best, so they add up: with best at 10.0, a distance of 9.96 still
        // counts as a stalled tick, but a later 9.94 resets the count.
        if (index != this.index || distance < best - PROGRESS_BLOCKS) {
            this.index = index
            best = distance
            ticks = 0
            return false
        }
        // The baseline call leaves ticks at 0, so the 20th stalled call after it returns true.
        if (++ticks < STUCK_TICKS) return false
        reset()
        return true
    }

    companion object {
        private const val PROGRESS_BLOCKS = 0.05
        const val STUCK_TICKS = 20
    }
}
