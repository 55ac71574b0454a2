/*
 * Tests a gift disc against the board's rectangle at turns of -20, 0 and 20 degrees, and reports
 * blocked if any of these overlaps.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** A rectangular board that gifts must keep clear of, tested at a few rotations. */
class GiftBoard(
    val lateral: Double,
    val toward: Double,
    val half: Double,
    val depth: Double,
    val height: Double,
    val scale: Double = 1.0,
) {
    /**
     * Whether a disc of [radius] at [offset] overlaps the board's half-extents at any
     * of the rotations in [TURNS].
     */
    fun blocks(offset: GiftOffset, radius: Double): Boolean {
        val refX = offset.lateral - lateral
        val refZ = offset.toward - toward
        return TURNS.any { deg ->
            val rad = Math.toRadians(deg)
            val localX = refX * cos(rad) - refZ * sin(rad)
            val localZ = refX * sin(rad) + refZ * cos(rad)
            // Each half-extent grows by the disc radius. With half 0.5 and radius 0.2, a centre
            // blocks when |localX| is under 0.7, and exact contact does not block.
            abs(localX) < half + radius && abs(localZ) < depth + radius
        }
    }

    private companion object {
        val TURNS = doubleArrayOf(-20.0, 0.0, 20.0)
    }
}
