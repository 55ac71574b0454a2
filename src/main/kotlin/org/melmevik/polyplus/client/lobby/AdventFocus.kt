/*
 * Computes how far back a perspective camera stands so a door rectangle fills a set share of the
 * view. The result is the larger of the height fit and the width fit, after a side inset is taken
 * from the width.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.max

/** How far back to stand so a door fills the viewport. */
object AdventFocus {

    /** Of the viewport a door fills; a little below full. */
    const val FILL = 0.82

    /** Most of the window's width the inset may take. */
    const val MAX_INSET = 0.45

    /**
     * The distance that frames a face of [width] by [height], fitting whichever axis is tighter once [inset]
     * of the window's width is taken away. NaN when [tanHalf], [aspect] or [fill] is not positive.
     */
    fun reach(
        width: Double,
        height: Double,
        /** The tangent of half the field of view. */
        tanHalf: Double,
        aspect: Double,
        inset: Double,
        fill: Double = FILL,
    ): Double {
        if (tanHalf <= 0 || aspect <= 0 || fill <= 0) return Double.NaN
        // The inset is clamped to 0..MAX_INSET, so a negative inset counts as zero and at most 45%
        // of the width is lost.
        val keep = 1.0 - inset.coerceIn(0.0, MAX_INSET)
        val byHeight = height / (2 * tanHalf * fill)
        // For example, take width 20, height 30, tanHalf 0.5, aspect 1.5, inset 0.2 and fill 0.82.
        // Height gives 30/0.82 ≈ 36.6 and width gives 20/0.984 ≈ 20.3, so the result is 36.6.
        val byWidth = width / (2 * tanHalf * aspect * keep * fill)
        return max(byHeight, byWidth)
    }
}
