/*
 * Packs single pixels into rectangles for drawing. Each added pixel is merged into the last
 * rectangle when it extends a one-pixel-high row or a one-pixel-wide column at either end;
 * otherwise it becomes a new 1×1 rectangle. Only the last rectangle is checked, so the order of
 * adds decides how few rectangles result.
 */
package org.melmevik.polyplus.client.emotes.duo

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
internal class PixelRuns {
    // Four ints per rectangle: x0, y0, x1 (exclusive), y1 (exclusive)
    private var rects = IntArray(INITIAL * 4)
    var size = 0
        private set

    /**
     * Keeps the array, so capacity grown earlier is reused.
     */
    fun clear() {
        size = 0
    }

    /**
     * Adding (0,0), (1,0), (2,0) yields one rectangle 0,0,3,1; then (2,1) adds 2,1,3,2, since the
     * last rectangle is neither one column wide nor on row 1.
     */
    fun add(x: Int, y: Int) {
        if (size > 0) {
            val i = (size - 1) * 4
            val x0 = rects[i]
            val y0 = rects[i + 1]
            val x1 = rects[i + 2]
            val y1 = rects[i + 3]
            // A pixel already inside the last rectangle adds nothing.
            if (x >= x0 && x < x1 && y >= y0 && y < y1) return
            when {
                y1 - y0 == 1 && y == y0 -> when (x) {
                    x1 -> {
                        rects[i + 2] = x + 1
                        return
                    }
                    x0 - 1 -> {
                        rects[i] = x
                        return
                    }
                }
                x1 - x0 == 1 && x == x0 -> when (y) {
                    y1 -> {
                        rects[i + 3] = y + 1
                        return
                    }
                    y0 - 1 -> {
                        rects[i + 1] = y
                        return
                    }
                }
            }
        }
        // Capacity doubles when the next rectangle would not fit.
        if ((size + 1) * 4 > rects.size) rects = rects.copyOf(rects.size * 2)
        val i = size * 4
        rects[i] = x
        rects[i + 1] = y
        rects[i + 2] = x + 1
        rects[i + 3] = y + 1
        size++
    }

    fun forEach(draw: (x0: Int, y0: Int, x1: Int, y1: Int) -> Unit) {
        for (r in 0 until size) {
            val i = r * 4
            draw(rects[i], rects[i + 1], rects[i + 2], rects[i + 3])
        }
    }

    private companion object {
        const val INITIAL: Int = 256
    }
}
