/*
 * Holds paints by long key and, before each new one is added, evicts the least recently drawn
 * paints not drawn in the current or previous frame. The pool aims for kept entries, but admit may
 * still accept new paints up to budget when nothing can be evicted.
 */
package org.melmevik.polyplus.client.pets

/**
 * A bounded pool of pet paints.
 *
 * The byte budget [MAX_BYTES] limits how many paints may be held; at most [kept]
 * are kept before the least recently drawn ones are evicted.
 */
internal class PetPaintCache<P : PetPaintEntry>(bytesPerPaint: Long) {
    private val painted = LinkedHashMap<Long, P>()

    /**
     * At 256 KiB per paint, budget is 64 and kept is 16; above 16 MiB per paint the quotient 0 is
     * raised to 1, and a non-positive size gives 16.
     */
    val budget = if (bytesPerPaint <= 0) MAX_KEPT
    else (MAX_BYTES / bytesPerPaint).coerceIn(1, Int.MAX_VALUE.toLong()).toInt()

    /** The pool may grow only to this size before stale paints are evicted. */
    val kept = minOf(MAX_KEPT, budget)

    val size: Int get() = painted.size

    operator fun get(key: Long) = painted[key]

    /**
     * Makes room for one more paint, or refuses.
     *
     * Returns whether a new paint fits in the budget.
     */
    fun admit(frame: Long, release: (P) -> Unit): Boolean {
        while (painted.size >= kept) {
            val stalestKey = painted.entries.minByOrNull { (_, paint) ->
                // Only paints not drawn in this or the previous frame may be evicted;
                // the least recently drawn goes first.
                if (paint.drawnFrame < frame - 1) paint.drawnFrame else Long.MAX_VALUE
            } ?: break
            if (stalestKey.value.drawnFrame >= frame - 1) break
            painted.remove(stalestKey.key)
            release(stalestKey.value)
        }
        // The loop ends either below kept or with only current paints left.
        return painted.size < budget
    }

    fun put(key: Long, paint: P, frame: Long) {
        paint.drawnFrame = frame
        painted[key] = paint
    }

    fun clear(release: (P) -> Unit) {
        painted.values.forEach(release)
        painted.clear()
    }

    companion object {
        const val MAX_KEPT = 16

        /** Total byte budget for all paints. */
        const val MAX_BYTES = 16L * 1024 * 1024
    }
}
