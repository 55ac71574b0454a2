/*
 * Paces sparkles with a countdown that draws a fresh random wait whenever it runs out.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.random.Random

/**
 * The gift aura's sparkle pace: a sparkle is due every four to six calls, or every 24 to 32
 * under reduced motion. Each call spends one step of the wait.
 */
internal class GiftSparkle(private val random: Random = Random.Default) {

    private var wait = 0

    fun due(reduced: Boolean): Boolean {
        // The upper bound of nextInt is exclusive, hence the +1. A draw of 4 makes the calls
        // return false, false, false, then true.
        if (wait <= 0) wait = if (reduced) random.nextInt(REDUCED_MIN, REDUCED_MAX + 1) else random.nextInt(GAP_MIN, GAP_MAX + 1)
        wait--
        return wait <= 0
    }

    // The next call starts a fresh wait.
    fun reset() {
        wait = 0
    }

    private companion object {
        const val GAP_MIN = 4
        const val GAP_MAX = 6
        const val REDUCED_MIN = 24
        const val REDUCED_MAX = 32
    }
}
