/*
 * Turns a pet's box, or the union of its start and end boxes when it moves, into a range of block
 * cells. It asks the probe about each cell and returns the largest answer, stopping at once on 2.
 * hazard is a sweep with zero travel. The horizontal range comes from the half-width around x and
 * z, and the vertical range runs from just below the feet up to the head.
 */
package org.melmevik.polyplus.client.pets

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * The cells a pet's body occupies, derived from its half-width and height, plus a small
 * tolerance below for standing on a cell.
 */
internal object PetFootprint {
    private const val EPSILON = 1e-7
    private const val FEET_PROBE = 0.05

    /**
     * The strongest hazard the volume touches; 2 is the strongest and ends the search.
     */
    fun hazard(x: Double, y: Double, z: Double, halfWidth: Double, height: Double, probe: Probe): Int =
        sweep(x, y, z, 0.0, 0.0, 0.0, halfWidth, height, probe)

    /**
     * The strongest hazard touched while the box travels from (x, y, z) to
     * (x + dx, y + dy, z + dz) — the union of its start and end volumes.
     */
    fun sweep(
        x: Double, y: Double, z: Double,
        dx: Double, dy: Double, dz: Double,
        halfWidth: Double, height: Double, probe: Probe,
    ): Int {
        val lowX = min(x, x + dx); val highX = max(x, x + dx)
        val lowY = min(y, y + dy); val highY = max(y, y + dy)
        val lowZ = min(z, z + dz); val highZ = max(z, z + dz)
        val x0: Int
        val x1: Int
        val z0: Int
        val z1: Int
        if (halfWidth > 0.0) {
            // A block edge only exactly touched does not count.
            x0 = floor(lowX - halfWidth + EPSILON).toInt(); x1 = maxOf(x0, floor(highX + halfWidth - EPSILON).toInt())
            z0 = floor(lowZ - halfWidth + EPSILON).toInt(); z1 = maxOf(z0, floor(highZ + halfWidth - EPSILON).toInt())
        } else {
            x0 = floor(lowX).toInt(); x1 = floor(highX).toInt()
            z0 = floor(lowZ).toInt(); z1 = floor(highZ).toInt()
        }
        // Probe slightly below the lowest and above the highest feet position.
        val below = floor(lowY - FEET_PROBE).toInt()
        val feet = floor(highY + FEET_PROBE).toInt()
        // Bodies taller than the feet probe also cover the cells up to the head.
        val head = floor(highY + height - EPSILON).toInt()
        val top = if (height > FEET_PROBE) maxOf(feet, head) else feet
        var worst = 0
        for (bx in x0..x1) for (bz in z0..z1) for (topBy in below..top) {
            val hazard = probe.at(bx, topBy, bz)
            if (hazard == 2) return 2
            if (hazard > worst) worst = hazard
        }
        return worst
    }

    fun interface Probe {
        fun at(x: Int, y: Int, z: Int): Int
    }
}
