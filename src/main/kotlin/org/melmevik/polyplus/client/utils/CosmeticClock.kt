/*
 * Returns epoch seconds fixed at first use and then advanced only by the monotonic nanosecond
 * timer, so system clock changes never shift it.
 */
package org.melmevik.polyplus.client.utils

/**
 * Animation clock for cosmetics. Converts monotonic nanoTime to epoch-second
 * doubles, anchored once when the object is initialised.
 */
object CosmeticClock {
    private val startNanos = System.nanoTime()
    private val startSeconds = System.currentTimeMillis() / 1_000.0

    /**
     * Example: 2.5e9 nanoseconds elapsed adds 2.5 to the start seconds.
     */
    @JvmStatic
    fun seconds(): Double = startSeconds + (System.nanoTime() - startNanos) / 1_000_000_000.0
}
