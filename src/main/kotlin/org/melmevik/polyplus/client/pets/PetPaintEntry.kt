package org.melmevik.polyplus.client.pets

/**
 * What the cache needs of anything it may evict.
 */
internal interface PetPaintEntry {
    /** The frame this paint was last drawn in. A current paint must never be evicted. */
    var drawnFrame: Long

}
