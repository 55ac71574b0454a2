/*
 * Remembers the wearer ids seen in the current tick and reports whether an id is new.
 */
package org.melmevik.polyplus.client.cosmetics.render

/** Lets one thing through per wearer per tick. */
internal class WearerJumpGate {
    private var tick = Long.MIN_VALUE
    private var ids = LongArray(16)
    private var count = 0

    /** True only for the first call for that wearer this tick. */
    fun first(wearer: Long, tick: Long): Boolean {
        if (tick != this.tick) {
            this.tick = tick
            // Old ids stay in the array, but count hides them.
            count = 0
        }
        for (i in 0 until count) {
            if (ids[i] == wearer) return false
        }
        // Capacity doubles when the array is full, from 16 to 32.
        if (count == ids.size) ids = ids.copyOf(count * 2)
        ids[count++] = wearer
        return true
    }
}
