/*
 * Casts a segment through the block grid and reports the first block whose collision box it
 * crosses, or a miss at the end point. clip visits cells in the order the segment enters them,
 * measuring progress as a fraction from 0 to 1, and hands each cell to hit for an exact box test;
 * after 400 cells it gives up with a miss.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_32594356
import net.minecraft.unmapped.C_46108969
import net.minecraft.unmapped.C_94584382
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object LobbyClip {
    private const val MAX_CELLS = 400

    // Walks the grid cells along the segment from -> to and returns the first block hit
    fun clip(level: C_46108969, from: C_94584382, to: C_94584382): LobbyHit {
        var x = floor(from.f_96140729).toInt()
        var y = floor(from.f_95060918).toInt()
        var z = floor(from.f_88390642).toInt()
        val deltaX = to.f_96140729 - from.f_96140729
        val deltaY = to.f_95060918 - from.f_95060918
        val deltaZ = to.f_88390642 - from.f_88390642
        val stepX = if (deltaX > 0) 1 else -1
        val stepY = if (deltaY > 0) 1 else -1
        val stepZ = if (deltaZ > 0) 1 else -1
        // span is the fraction of the segment needed to cross one whole cell on that axis; a zero
        // delta never crosses, so it takes the largest double.
        val spanX = if (deltaX == 0.0) Double.MAX_VALUE else 1.0 / abs(deltaX)
        val spanY = if (deltaY == 0.0) Double.MAX_VALUE else 1.0 / abs(deltaY)
        val spanZ = if (deltaZ == 0.0) Double.MAX_VALUE else 1.0 / abs(deltaZ)
        // For example x 2.3 with deltaX 2 gives span 0.5 and a first boundary at (3 - 2.3) * 0.5 =
        // 0.35.
        var nextX = first(from.f_96140729, deltaX, x, spanX)
        var nextY = first(from.f_95060918, deltaY, y, spanY)
        var nextZ = first(from.f_88390642, deltaZ, z, spanZ)
        repeat(MAX_CELLS) {
            hit(level, x, y, z, from, deltaX, deltaY, deltaZ)?.let { return it }
            // Every next boundary lies past the segment's end, so the segment stops inside this
            // cell without a hit.
            if (nextX > 1.0 && nextY > 1.0 && nextZ > 1.0) return miss(to)
            // Step along the axis whose boundary comes first; ties go to x, then y.
            if (nextX <= nextY && nextX <= nextZ) {
                x += stepX
                nextX += spanX
            } else if (nextY <= nextZ) {
                y += stepY
                nextY += spanY
            } else {
                z += stepZ
                nextZ += spanZ
            }
        }
        return miss(to)
    }

    // Fraction of the segment until the first cell boundary on this axis
    private fun first(start: Double, delta: Double, cell: Int, span: Double): Double = when {
        delta > 0.0 -> (cell + 1 - start) * span
        delta < 0.0 -> (start - cell) * span
        else -> Double.MAX_VALUE
    }

    private fun miss(to: C_94584382): LobbyHit = LobbyHit(LobbyHit.Type.MISS, to, C_32594356(to))

    // Slab test of the segment against the cell's collision box, whose height is capped at one block
    private fun hit(
        level: C_46108969,
        x: Int,
        y: Int,
        z: Int,
        from: C_94584382,
        deltaX: Double,
        deltaY: Double,
        deltaZ: Double
    ): LobbyHit? {
        val pos = C_32594356(x, y, z)
        val top = collisionTop(level.m_77852500(pos))
        // A top of zero or less means the cell has nothing to collide with.
        if (top <= 0.0) return null
        // near and far start as the whole segment, so a box lying before the start or past the end
        // clips them to an empty range and is rejected.
        var near = 0.0
        var far = 1.0
        listOf(
            Triple(from.f_96140729, deltaX, x.toDouble() to x + 1.0),
            Triple(from.f_95060918, deltaY, y.toDouble() to y + min(top, 1.0)),
            Triple(from.f_88390642, deltaZ, z.toDouble() to z + 1.0)
        ).forEach { (start, delta, range) ->
            if (delta == 0.0) {
                // Parallel to this slab, the segment is inside it all the way or not at all.
                if (start < range.first || start > range.second) return null
                return@forEach
            }
            val a = (range.first - start) / delta
            val b = (range.second - start) / delta
            near = max(near, min(a, b))
            far = min(far, max(a, b))
            if (near > far) return null
        }
        // near is the entry fraction, 0 when from already lies inside the box.
        return LobbyHit(
            LobbyHit.Type.BLOCK,
            from.m_88858529(deltaX * near, deltaY * near, deltaZ * near),
            pos
        )
    }
}
