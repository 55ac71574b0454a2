/*
 * Counts down once per tick and reports true only on the tick it reaches zero; settle always
 * restarts it, while a departure only starts it when idle.
 */
package org.melmevik.polyplus.client.cosmetics

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A tick-driven countdown that reports when a trim is due: [settle] restarts it with
 * [settleTicks], and [departed] starts it with [departureTicks] if it is not running.
 *
 * [departed] may arrive from any thread; an atomic flag latches it and the next [tick]
 * applies it.
 */
class AssetTrimTimer(
    private val settleTicks: Int,
    private val departureTicks: Int,
) {
    private val departed = AtomicBoolean(false)
    private var countdown = 0

    /** Restarts the countdown with the settle delay. */
    fun settle() {
        countdown = settleTicks
    }

    /** Requests the departure countdown. Any thread. */
    fun departed() {
        departed.set(true)
    }

    /** @return true once the countdown elapsed, a trim is due. */
    fun tick(): Boolean {
        // A departure seen while counting is consumed and dropped, so it never extends or restarts
        // a running countdown.
        if (departed.getAndSet(false) && countdown == 0) countdown = departureTicks
        if (countdown > 0 && --countdown == 0) return true
        return false
    }
}
