/*
 * Compares rows packed in one float array, each starting at an offset: same checks exact equality
 * and nearRoot a tolerance match.
 */
package org.melmevik.polyplus.client.cosmetics.render

import kotlin.math.abs

/** Comparisons between rows of packed attachment data. */
object CosmeticRows {
    private const val ROOT_TURN_TOLERANCE = 1.0e-5f
    private const val ROOT_SHIFT_TOLERANCE = 1.0e-3f

    /**
     * Equality is by raw bits, so 0.0 and -0.0 differ; the events and detail slots are ignored.
     */
    fun same(input: FloatArray, first: Int, second: Int, stride: Int, eventsAt: Int, detailAt: Int): Boolean {
        for (i in 0 until stride) if (i != eventsAt && i != detailAt &&
            input[first + i].toRawBits() != input[second + i].toRawBits()
        ) return false
        return true
    }

    /** Whether two root transforms match within tolerance; every fourth value uses the looser shift tolerance. */
    fun nearRoot(input: FloatArray, first: Int, second: Int, count: Int): Boolean {
        for (i in 0 until count) {
            // With a count of 12, indices 3, 7 and 11 use 1e-3.
            val tolerance = if (i % 4 == 3) ROOT_SHIFT_TOLERANCE else ROOT_TURN_TOLERANCE
            // The negated form makes a NaN difference count as a mismatch.
            if (!(abs(input[first + i] - input[second + i]) <= tolerance)) return false
        }
        return true
    }
}
