/*
 * Keeps a list of entity ids, each with its own tick countdown, in two arrays that share indexes.
 * start adds an id or resets its countdown, and advance counts every entry down by one and drops
 * the ones that run out. id(index) is meaningful only for index below count.
 */
package org.melmevik.polyplus.client.cosmetics.render

/**
 * Entity ids whose slide is still running, each with the ticks it has left.
 * Starting an id that is already tracked restarts its countdown.
 */
class WearerSlides {
    private var ids = IntArray(8)
    private var left = IntArray(8)
    var count: Int = 0
        private set

    fun id(index: Int): Int = ids[index]

    fun start(entityId: Int) {
        for (i in 0 until count) if (ids[i] == entityId) {
            left[i] = SLIDE_TICKS
            return
        }
        // When the arrays are full, both double together so they always have the same length.
        if (count == ids.size) {
            ids = ids.copyOf(count * 2)
            left = left.copyOf(count * 2)
        }
        ids[count] = entityId
        left[count] = SLIDE_TICKS
        count++
    }

    /**
     * An id that is started and then advanced three times goes 3, 2, 1, 0 and is removed on the
     * third call. Removal swaps the last entry into the freed slot, so the order of entries is not
     * kept.
     */
    fun advance() {
        var i = 0
        while (i < count) {
            left[i]--
            if (left[i] > 0) {
                i++
                continue
            }
            // Finished: move the last entry into this slot and check it next.
            count--
            ids[i] = ids[count]
            left[i] = left[count]
        }
    }

    fun clear() {
        count = 0
    }

    companion object {
        const val SLIDE_TICKS: Int = 3
    }
}
