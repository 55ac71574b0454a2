/*
 * Tracks one running anticipation as a tick counter, where -1 means idle, timed by the nanosecond
 * values passed to start and next.
 */
package org.melmevik.polyplus.client.lobby

/**
 * A one-anticipation-at-a-time slot: `start` takes it only when free, `next`
 * yields successive tick numbers, and the slot goes back to idle by itself once
 * it is older than `staleNanos`.
 */
internal class Anticipation(private val staleNanos: Long) {
    private var tick = -1
    private var startedAt = 0L

    val active: Boolean get() = tick >= 0

    fun start(now: Long): Boolean {
        if (active) return false
        tick = 0
        startedAt = now
        return true
    }

    /** The next tick number, or null when idle (or when this slot just went stale). */
    fun next(now: Long): Int? {
        if (!active) return null
        // Staleness counts from start, not from the last tick. The first call to next returns 0.
        if (now - startedAt > staleNanos) {
            stop()
            return null
        }
        return tick++
    }

    fun stop() {
        tick = -1
    }
}
