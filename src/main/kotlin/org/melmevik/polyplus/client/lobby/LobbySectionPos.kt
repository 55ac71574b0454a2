package org.melmevik.polyplus.client.lobby

/**
 * Turns block coordinates into section coordinates.
 */
object LobbySectionPos {
    /** A section is 16 blocks; this is 4. */
    const val SECTION_BITS = 4

    /**
     * An arithmetic shift floors negative coordinates too: 17 gives 1, -1 gives -1, -17 gives -2.
     */
    fun blockToSectionCoord(block: Int): Int = block shr SECTION_BITS
}
