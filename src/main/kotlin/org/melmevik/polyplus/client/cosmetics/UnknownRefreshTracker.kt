/*
 * Keeps a bounded map from cosmetic ID to refresh state and moves each ID through Pending,
 * InFlight and Failed. A request adds or re-arms an ID as Pending. A batch call takes every
 * Pending ID and marks it InFlight. The completion call then removes the IDs that were resolved
 * and gives the rest a per-ID retry time. Every public method is synchronized on the instance, so
 * all state changes share one lock. A global backoff deadline is kept separately for callers to
 * read.
 */
package org.melmevik.polyplus.client.cosmetics

import kotlin.math.min

/**
 * Tracks cosmetic IDs that the local catalog does not know and schedules
 * bounded catalog refreshes for them, with per-ID and global exponential backoff.
 */
internal class UnknownRefreshTracker(
    private val capacity: Int = 512,
    private val retryBaseMs: Long = 60_000L,
    private val retryMaxMs: Long = 10 * 60_000L,
    private val staleMs: Long = 5 * 60_000L
) {
    private sealed interface State {
        val lastSeenMs: Long

        data class Pending(
            val failures: Int,
            override val lastSeenMs: Long
        ) : State

        data class InFlight(
            val failures: Int,
            override val lastSeenMs: Long
        ) : State

        data class Failed(
            val failures: Int,
            val retryAtMs: Long,
            override val lastSeenMs: Long
        ) : State
    }

    /**
     * Insertion order follows the most recent accepted request. The map never grows past capacity,
     * because new IDs are refused when it is full and nothing can be reclaimed.
     */
    private val states = LinkedHashMap<Int, State>()
    private var globalFailures = 0
    /**
     * Long.MIN_VALUE means no global delay, since any time is at or after it.
     */
    private var nextRefreshAtMs = Long.MIN_VALUE

    @Synchronized
    fun request(id: Int, now: Long): Boolean {
        val previous = states[id]
        val failures = when (previous) {
            null -> {
                // A full map admits a new ID only after at least one stale Failed entry has been
                // evicted.
                if (states.size >= capacity && !reclaimStale(now)) return false
                0
            }

            is State.Failed -> {
                // The failure count is kept when the retry time has passed, so the next failure
                // backs off further.
                if (now >= previous.retryAtMs) previous.failures
                else {
                    touch(id, previous, now)
                    return false
                }
            }

            else -> {
                // Already pending or in flight: only refresh its recency.
                touch(id, previous, now)
                return false
            }
        }

        // Re-insert so the entry moves to the end of the insertion order.
        states.remove(id)
        // Removing the ID first makes it re-enter at the end of the map.
        states[id] = State.Pending(failures, now)
        return true
    }

    private fun touch(id: Int, state: State, now: Long) {
        // lastSeenMs only moves forward, so an older timestamp never shortens the staleness
        // window.
        if (now <= state.lastSeenMs) return
        val updated = when (state) {
            is State.Pending -> state.copy(lastSeenMs = now)
            is State.InFlight -> state.copy(lastSeenMs = now)
            is State.Failed -> state.copy(lastSeenMs = now)
        }
        // Putting a value under an existing key keeps that key's insertion position.
        states[id] = updated
    }

    private fun reclaimStale(now: Long): Boolean {
        val before = states.size
        // Pending and InFlight entries are never evicted here. Only Failed entries unseen for at
        // least staleMs are removed.
        states.values.removeIf { it is State.Failed && now - it.lastSeenMs >= staleMs }
        return states.size < before
    }

    @Synchronized
    fun hasPending(): Boolean = states.values.any { it is State.Pending }

    @Synchronized
    fun takePending(): List<Int> {
        val taken = ArrayList<Int>()
        for ((id, state) in states) {
            val pending = state as? State.Pending ?: continue
            // Every Pending ID is marked InFlight, so a second call returns nothing until new
            // requests arrive.
            states[id] = State.InFlight(pending.failures, pending.lastSeenMs)
            taken += id
        }
        return taken
    }

    @Synchronized
    fun completed(ids: Collection<Int>, success: Boolean, now: Long, known: (Int) -> Boolean = { false }) {
        var anySuccess = false
        for (id in ids) {
            // IDs that are not in flight, including dropped or unknown ones, are ignored.
            val attempt = states[id] as? State.InFlight ?: continue
            // Only IDs the catalog now knows count as resolved.
            if (success && known(id)) {
                anySuccess = true
                states.remove(id)
                continue
            }

            val failures = attempt.failures + 1
            // After a third failure, for example, the ID can be retried 240,000 ms later with the
            // defaults.
            states[id] = State.Failed(failures, now + backoff(failures), attempt.lastSeenMs)
        }
        // Any resolved ID resets the global limiter; otherwise it backs off further.
        if (ids.isNotEmpty()) {
            if (anySuccess) {
                globalFailures = 0
                nextRefreshAtMs = Long.MIN_VALUE
            } else {
                // With the defaults, three failed batches in a row push the next refresh 240,000
                // ms out.
                globalFailures++
                nextRefreshAtMs = now + backoff(globalFailures)
            }
        }
    }

    @Synchronized
    fun drop(ids: Collection<Int>) {
        // Only in-flight entries are removed, and no failure is counted for them.
        for (id in ids) if (states[id] is State.InFlight) states.remove(id)
    }

    /**
     * Removes entries that are not in flight and whose IDs are now known, and
     * resets the global backoff if any were removed.
     */
    @Synchronized
    fun forgetKnown(known: (Int) -> Boolean) {
        val before = states.size
        states.entries.removeIf { (id, state) -> state !is State.InFlight && known(id) }
        if (states.size < before) {
            globalFailures = 0
            nextRefreshAtMs = Long.MIN_VALUE
        }
    }

    @Synchronized
    fun nextRefreshAtMs(): Long = nextRefreshAtMs

    /**
     * The delay doubles from the base. Failures 1, 2 and 3 give 60 s, 120 s and 240 s, and from
     * failure 5 on it is capped at 600 s. Capping the shift at 20 keeps the value within Long.
     */
    private fun backoff(failures: Int): Long =
        min(retryBaseMs shl min(failures - 1, 20), retryMaxMs)

    @Synchronized
    fun clear() {
        // Both the map and the global backoff are reset, leaving the same state as a new instance.
        states.clear()
        globalFailures = 0
        nextRefreshAtMs = Long.MIN_VALUE
    }

    @Synchronized
    fun size(): Int = states.size
}
