/*
 * Remembers cancelled duo starts per emote and partner for a fixed window, keeping the deque
 * ordered by deadline. Adds and lookups prune expired entries first, and every public method is
 * synchronized on the instance, so calls from different threads never interleave.
 */
package org.melmevik.polyplus.client.emotes.duo

import java.util.UUID

/**
 * Recently cancelled duo starts, each remembered for a short window and only
 * the most recent few kept.
 */
class CancelledStarts(
    /** How long a cancelled start is remembered. */
    private val windowMs: Long = 10_000,
    /** The most recently cancelled starts to remember. */
    private val limit: Int = 8,
) {
    private val entries = ArrayDeque<Entry>()

    /** Remembers that [emoteId] was cancelled for [partner]. */
    @Synchronized
    fun add(
        emoteId: Int,
        partner: UUID,
        now: Long,
    ) {
        prune(now)
        // Re-adding the same emote and partner moves that pair to the back with a fresh deadline
        // instead of keeping a duplicate.
        entries.removeAll { it.emoteId == emoteId && it.partner == partner }
        entries.addLast(Entry(emoteId, partner, now + windowMs))
        while (entries.size > limit) entries.removeFirst()
    }

    /** Forgets every cancellation for [partner]. */
    @Synchronized
    fun forget(partner: UUID) {
        entries.removeAll { it.partner == partner }
    }

    /**
     * Tests whether [emoteId] was cancelled within the window. A null [partner]
     * treats any partner as a match.
     */
    @Synchronized
    fun matches(
        emoteId: Int,
        partner: UUID?,
        now: Long,
    ): Boolean {
        prune(now)
        return entries.any {
            it.emoteId == emoteId && (partner == null || it.partner == partner)
        }
    }

    @Synchronized
    fun clear() = entries.clear()

    private fun prune(now: Long) {
        // The test is inclusive: an entry added at 1000 with the 10 000 ms window is dropped by a
        // check at exactly 11000.
        entries.removeAll { it.until <= now }
    }

    private class Entry(
        val emoteId: Int,
        val partner: UUID,
        val until: Long,
    )
}
