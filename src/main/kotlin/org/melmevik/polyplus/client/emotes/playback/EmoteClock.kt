/*
 * Reports the seconds elapsed since the object was first initialized, taken from System.nanoTime
 * as a double.
 */
package org.melmevik.polyplus.client.emotes.playback

/**
 * Seconds since this clock was first used, read from the monotonic clock so it never
 * jumps with the wall clock.
 */
internal object EmoteClock {
    private val origin = System.nanoTime()

    fun seconds() = (System.nanoTime() - origin) / 1_000_000_000.0
}
