/*
 * Tallies how often a box was not placed for each GiftMiss value and prints all the tallies on one
 * line.
 */
package org.melmevik.polyplus.client.lobby

/**
 * Counts, per [GiftMiss], how often a box was not placed.
 */
class GiftReasons {
    /**
     * One counter per GiftMiss entry, indexed by ordinal.
     */
    private val counts = IntArray(GiftMiss.entries.size)

    operator fun get(miss: GiftMiss): Int = counts[miss.ordinal]

    fun count(miss: GiftMiss) {
        counts[miss.ordinal]++
    }

    /**
     * Lists every entry, including zero counts, as its lowercase name and count, joined by commas.
     */
    override fun toString(): String =
        GiftMiss.entries.joinToString { "${it.name.lowercase()} ${counts[it.ordinal]}" }
}
