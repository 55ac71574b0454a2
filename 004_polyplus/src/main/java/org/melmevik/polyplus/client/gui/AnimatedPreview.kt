package org.melmevik.polyplus.client.gui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntOffset

/**
 * A sprite sheet of animation frames laid out in [columns] columns, row by row,
 * each frame shown for its own duration.
 */
class AnimatedPreview(
    val sheet: ImageBitmap,
    val frameWidth: Int,
    val frameHeight: Int,
    private val columns: Int,
    // One entry per frame, in milliseconds.
    durationsMs: IntArray,
) {
    val frameCount: Int = durationsMs.size

    /** End time of each frame, for finding the current one. */
    private val ends = IntArray(durationsMs.size)

    /**
     * Running totals, e.g. durations 100, 50, 200 give ends 100, 150, 350.
     */
    init {
        var total = 0
        for (i in durationsMs.indices) {
            total += durationsMs[i]
            ends[i] = total
        }
    }

    val totalMs: Int get() = ends.last()

    /** Which frame a time lands in, wrapping around the total duration. */
    fun frameAt(elapsedMs: Long): Int {
        // With ends 100, 150, 350, elapsed 400 wraps to t 50, which is frame 0.
        val t = (elapsedMs % totalMs).toInt()
        val index = ends.indexOfFirst { t < it }
        // Falls back to the last frame if no end exceeds t.
        return if (index < 0) frameCount - 1 else index
    }

    fun frameOffset(index: Int) = IntOffset((index % columns) * frameWidth, (index / columns) * frameHeight)
}
