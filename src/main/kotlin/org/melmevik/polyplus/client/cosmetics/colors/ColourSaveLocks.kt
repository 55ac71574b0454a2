/*
 * Token-based locks over integer ids, synchronized on the instance: acquire takes all of the ids
 * or none, release frees a hold by its token, and locked checks for overlap.
 */
package org.melmevik.polyplus.client.cosmetics.colors

/** The ids a save is rewriting, held per token until that save releases them. */
class ColourSaveLocks {
    // The ids held under each token.
    private val held = HashMap<Long, Set<Int>>()
    /**
     * The last issued token. Tokens start at 1 and only grow, so a larger token means a later
     * hold.
     */
    private var next = 0L

    /** Takes a lock over [ids], or returns null when [ids] is empty or any of them is held. */
    @Synchronized
    fun acquire(ids: Collection<Int>): Long? = when {
        ids.isEmpty() || locked(ids) -> null
        else -> {
            next += 1
            val token = next
            held[token] = ids.toHashSet()
            token
        }
    }

    /** Whether this released a hold that was still taken. */
    @Synchronized
    fun release(token: Long): Boolean = held.remove(token) != null

    /**
     * Passing this reading to locked later makes it ignore holds taken after the reading.
     */
    @Synchronized
    fun ticket(): Long = next

    /** Whether any hold taken at or before [ticket] covers any of [ids]. */
    @Synchronized
    fun locked(ids: Collection<Int>, ticket: Long = Long.MAX_VALUE): Boolean =
        held.any { (token, set) -> token <= ticket && ids.any(set::contains) }
}
