/*
 * Serializes suspend work through one shared mutex so queued blocks never overlap; handOff takes a
 * caller's lock inside its turn and keeps it through a follow-up step that runs after the turn is
 * released.
 */
package org.melmevik.polyplus.client.cosmetics.colors

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A queue for operations that must not overlap.
 *
 * [run] is the queue itself: each block waits for the previous one to finish. [handOff]
 * adds a second level: it waits in the queue like anything else, then takes its own [lock]
 * before its queued block runs.
 */
class LookQueue {
    /**
     * Shared by run and handOff; holding it is what a turn means.
     */
    private val turn = Mutex()

    /**
     * Runs [block] once every preceding [run]/[handOff] turn has finished, and before any
     * later one starts. The returned value is [block]'s, so callers don't need to thread
     * state out through a shared variable.
     */
    suspend fun <T> run(block: suspend () -> T): T = turn.withLock { block() }

    /**
     * Waits for its turn like [run], then acquires [lock] and keeps holding it through
     * [after]. The returned value is [after]'s.
     *
     * If [lock] was acquired, it is released before this returns or throws.
     */
    suspend fun <T, R> handOff(
        lock: Mutex,
        queued: suspend () -> T,
        after: suspend (T) -> R,
    ): R {
        // Set only once lock.lock() returns, so the finally never unlocks a mutex this call did
        // not take, for example when cancelled while waiting for the turn.
        var held = false
        try {
            return run {
                lock.lock()
                held = true
                queued()
            }.let { after(it) }
        } finally {
            if (held) lock.unlock()
        }
    }
}
