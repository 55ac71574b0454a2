/*
 * Caches rounded-diamond paths, keyed by half-size and corner radius. Both values are rounded to
 * half units. The cache is an open-addressing hash table of 512 slots with linear probing. When it
 * reaches three-quarters full, it is emptied completely before the new entry is added.
 */
package org.melmevik.polyplus.client.ping

import androidx.compose.ui.graphics.Path
import kotlin.math.roundToInt

internal class PathCache {
    private companion object {
        const val BITS = 9
        const val SIZE = 1 shl BITS
        const val EMPTY = -1
        const val QUANT = 2f
        const val KAPPA = 0.5523f
        const val SQRT2 = 1.41421356f
        const val SQRT_HALF = 0.70710678f
    }

    private val keys = IntArray(SIZE) { EMPTY }
    private val paths = arrayOfNulls<Path>(SIZE)
    private var count = 0

    fun clear() {
        keys.fill(EMPTY)
        paths.fill(null)
        count = 0
    }

    fun get(half: Float, corner: Float): Path {
        // The corner value is capped at 15 bits, so the packed key is never negative and never
        // equals EMPTY. For example, half 10.3 and corner 2 give hq 21 and cq 4, so the key is
        // 262165.
        val hq = (half * QUANT).roundToInt().coerceIn(0, 0xFFFF)
        val cq = (corner * QUANT).roundToInt().coerceIn(0, 0x7FFF)
        val key = (cq shl 16) or hq

        var i = slot(key)
        while (true) {
            when (keys[i]) {
                key -> return paths[i]!!
                // An empty slot ends the probe, and the new entry is stored in that slot.
                EMPTY -> break
            }
            i = (i + 1) and (SIZE - 1)
        }

        // At 384 entries the table is wiped. The slot is then recomputed, because the one found
        // earlier belonged to the old contents.
        if (count >= SIZE * 3 / 4) {
            clear()
            i = slot(key)
        }

        // The path is built from the rounded values, so half 10.3 is drawn as 10.5.
        val path = diamondPath(hq / QUANT, cq / QUANT)
        keys[i] = key
        paths[i] = path
        count++
        return path
    }

    // Multiplicative hash; the top BITS bits pick the table slot.
    private fun slot(key: Int): Int = (key * 0x9E3779B9.toInt()).ushr(32 - BITS)

    private fun diamondPath(half: Float, corner: Float): Path = Path().apply {
        if (half <= 0f) return@apply
        // The radius is capped at half an edge length, so neighbouring corner curves never
        // overlap.
        val r = corner.coerceIn(0f, half * SQRT_HALF)
        val d = r
        val vx = floatArrayOf(0f, half, 0f, -half)
        val vy = floatArrayOf(-half, 0f, half, 0f)
        for (i in 0..3) {
            val prev = (i + 3) % 4
            val next = (i + 1) % 4
            // These are unit vectors along the two edges that meet at this vertex. Each edge is
            // half times the square root of two long.
            val inX = (vx[prev] - vx[i]) / (half * SQRT2)
            val inY = (vy[prev] - vy[i]) / (half * SQRT2)
            val outX = (vx[next] - vx[i]) / (half * SQRT2)
            val outY = (vy[next] - vy[i]) / (half * SQRT2)
            val ax = vx[i] + inX * d
            val ay = vy[i] + inY * d
            val bx = vx[i] + outX * d
            val by = vy[i] + outY * d
            if (i == 0) moveTo(ax, ay) else lineTo(ax, ay)
            cubicTo(
                ax + (vx[i] - ax) * KAPPA, ay + (vy[i] - ay) * KAPPA,
                bx + (vx[i] - bx) * KAPPA, by + (vy[i] - by) * KAPPA, bx, by
            )
        }
        close()
    }
}
