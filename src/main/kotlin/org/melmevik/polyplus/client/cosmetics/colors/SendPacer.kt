/*
 * returns send times in nondecreasing order, keeping at most limit sends in any windowMs span.
 */
package org.melmevik.polyplus.client.cosmetics.colors

import kotlin.collections.ArrayDeque

//the color send rate limit
internal class SendPacer(private val limit: Int, private val windowMs: Long) {
    private val reserved = ArrayDeque<Long>()

    //when to send
    @Synchronized
    fun reserve(now: Long): Long {
        while (reserved.isNotEmpty() && reserved.first() <= now - windowMs) reserved.removeFirst()
        val last = reserved.lastOrNull() ?: now
        // e.g. limit 2, window 1000, reserved [0, 100] at now 500: at is max(500, 0+1000) = 1000.
        val at = maxOf(now, last).let { at -> if (reserved.size >= limit) maxOf(at, reserved[reserved.size - limit] + windowMs) else at }
        reserved.addLast(at)
        return at
    }
}
