/*
 * Keeps a global generation counter and, for each id, the generation in which it last changed; a
 * reader keeps the generation it saw and later asks stale.
 */
package org.melmevik.polyplus.client.cosmetics.colors

/**
 * Records look changes as generation stamps rather than a flag, so every reader can tell on its
 * own whether its cached judgement of an id is stale.
 */
class LookChanges {
    private var current = 0L
    private val changedAt = HashMap<Int, Long>()

    @Synchronized
    fun generation(): Long = current

    /** Starts a new generation and stamps each of [ids] with it. */
    @Synchronized
    fun changed(ids: Collection<Int>) {
        // The generation advances even when ids is empty.
        current++
        for (id in ids) changedAt[id] = current
    }

    /** True when [id] changed after generation [seen]. */
    @Synchronized
    fun stale(id: Int, seen: Long): Boolean = (changedAt[id] ?: 0L) > seen
}
