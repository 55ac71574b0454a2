/*
 * Remembers when each moment index last fired for each wearer, so a caller checks coolingDown
 * before a play and calls record after it. prune frees wearers whose every window has lapsed.
 */
package org.melmevik.polyplus.client.cosmetics.moments

import java.util.HashMap
import java.util.UUID

/**
 * Per wearer, per moment fire times.
 */
class MomentCooldowns(private val moments: Int, private val windowMs: Long) {
    private val fired = HashMap<UUID, LongArray>()

    fun coolingDown(wearer: UUID, moment: Int, now: Long): Boolean {
        val times = fired[wearer] ?: return false
        val last = times[moment]
        // With windowMs 1000 and a last fire at 5000, now 5999 is still cooling and 6000 is not.
        return last != NEVER && now - last < windowMs
    }

    fun record(wearer: UUID, moment: Int, now: Long) {
        // The first record allocates one slot per moment, so moment must lie in 0 until moments.
        fired.getOrPut(wearer) { LongArray(moments) { NEVER } }[moment] = now
    }

    /** Drops everyone who are cooling down on nothing. */
    fun prune(now: Long) {
        if (fired.isEmpty()) return
        fired.values.removeIf { times -> times.all { it == NEVER || now - it >= windowMs } }
    }

    fun size(): Int = fired.size

    private companion object {
        const val NEVER = Long.MIN_VALUE
    }
}
