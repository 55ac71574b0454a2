/*
 * Finds a horizontal spot near a given point that a caller accepts, searching around the line
 * between two owners. The lattice of (along, side) offsets is built once, when the object is first
 * used, and ordered nearest first. `search` turns each offset into a world position in a frame
 * aligned with the owners and returns the first position the `Candidate` accepts, writing it into
 * `out[0]` and `out[1]`. `clears` tests discs, packed in a flat array and shifted by a position,
 * against an owner's box.
 */
package org.melmevik.polyplus.client.pets

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

object PetMarkClearance {

    /**
     * The owner is modelled as an upright box: square footprint of this half width, and
     * `OWNER_HEIGHT` tall.
     */
    const val OWNER_HALF_WIDTH: Double = 0.3
    const val OWNER_HEIGHT: Double = 1.8
    const val CLEARANCE: Double = 0.3

    /**
     * Must match the five-value disc layout read in `clears`.
     */
    const val STRIDE: Int = 5
    /**
     * With these reaches the lattice spans 6 along cells and 8 side cells on each side of zero.
     */
    const val STEP: Double = 0.5
    const val SIDE_REACH: Double = 4.0
    const val ALONG_REACH: Double = 3.0

    // Pairs of (along, side) lattice cells, nearest first.
    private val offsets: IntArray = lattice()

    /**
     * Number of (along, side) pairs, not the length of `offsets`.
     */
    val probes: Int
        get() = offsets.size / 2

    // Each disc takes STRIDE values: x offset, z offset, radius, bottom y, top y.
    fun clears(
        discs: DoubleArray,
        count: Int,
        x: Double,
        z: Double,
        ownerX: Double,
        ownerY: Double,
        ownerZ: Double,
        clearance: Double = CLEARANCE,
    ): Boolean {
        for (i in 0 until count) {
            val at = i * STRIDE
            // Skips discs whose vertical span misses the owner's span; merely touching at an edge
            // counts as a miss.
            if (ownerY >= discs[at + 4] || ownerY + OWNER_HEIGHT <= discs[at + 3]) {
                continue
            }
            // The gap is zero while the disc centre lies within the box on that axis. Example:
            // centre 1.0 from the owner on x gives gapX 0.7.
            val gapX = max(abs(x + discs[at] - ownerX) - OWNER_HALF_WIDTH, 0.0)
            val gapZ = max(abs(z + discs[at + 1] - ownerZ) - OWNER_HALF_WIDTH, 0.0)
            val need = discs[at + 2] + clearance
            // Strict test, so a distance of exactly radius plus clearance passes. Example: gapX
            // 0.7, gapZ 0, radius 0.2 gives 0.49 < 0.25 false, so the disc clears.
            if (gapX * gapX + gapZ * gapZ < need * need) return false
        }
        return true
    }

    /**
     * On failure returns false and leaves `out` untouched.
     */
    fun search(
        out: DoubleArray,
        x: Double,
        z: Double,
        aOwnerX: Double,
        aOwnerZ: Double,
        bOwnerX: Double,
        bOwnerZ: Double,
        tieSide: Boolean,
        candidate: Candidate,
    ): Boolean {
        var alongX = bOwnerX - aOwnerX
        var alongZ = bOwnerZ - aOwnerZ
        val length = sqrt(alongX * alongX + alongZ * alongZ)
        // Owners at the same spot give no direction, so along falls back to (0, -1) and side to
        // (1, 0).
        if (length < 1.0E-4) {
            alongX = 0.0
            alongZ = -1.0
        } else {
            alongX /= length
            alongZ /= length
        }
        val sideX = -alongZ
        val sideZ = alongX

        // Prefer the side of the owners' line the point already leans towards.
        val lean =
            (x - (aOwnerX + bOwnerX) / 2.0) * sideX + (z - (aOwnerZ + bOwnerZ) / 2.0) * sideZ
        // A lean within 1e-4 counts as on the line, and `tieSide` decides.
        val first: Double = if (abs(lean) > 1.0E-4) {
            if (lean > 0.0) 1.0 else -1.0
        } else {
            if (tieSide) 1.0 else -1.0
        }

        for (i in 0 until probes) {
            val along = offsets[i * 2] * STEP
            // At equal distance, positive side cells come first, so `first` makes them land on the
            // preferred side.
            val side = offsets[i * 2 + 1] * STEP * first
            val cx = x + alongX * along + sideX * side
            val cz = z + alongZ * along + sideZ * side
            if (candidate.accept(cx, cz)) return found(out, cx, cz)
        }
        return false
    }

    // Cells inside the ellipse spanned by the reaches, sorted by distance, then wider side offset,
    // then positive side before negative, then positive along before negative.
    private fun lattice(): IntArray {
        val alongCells = (ALONG_REACH / STEP).toInt()
        val sideCells = (SIDE_REACH / STEP).toInt()
        val points = ArrayList<IntArray>()
        for (along in -alongCells..alongCells) {
            for (side in -sideCells..sideCells) {
                // Example: cell (3, 4) gives 0.25 + 0.25 and is kept; corner (6, 8) gives 2 and is
                // dropped.
                if ((along.toDouble() / alongCells).let { it * it } + (side.toDouble() / sideCells).let { it * it } <= 1.0) {
                    points.add(intArrayOf(along, side))
                }
            }
        }
        // Distance is measured in raw cells, not scaled by the reaches, so (0, 0) always comes
        // first.
        points.sortWith(
            compareBy<IntArray> { it[0] * it[0] + it[1] * it[1] }
                .thenByDescending { abs(it[1]) }
                .thenBy { if (it[1] < 0) 1 else 0 }
                .thenBy { if (it[0] < 0) 1 else 0 },
        )
        val out = IntArray(points.size * 2)
        for (i in points.indices) {
            out[i * 2] = points[i][0]
            out[i * 2 + 1] = points[i][1]
        }
        return out
    }

    private fun found(out: DoubleArray, x: Double, z: Double): Boolean {
        out[0] = x
        out[1] = z
        return true
    }

    fun interface Candidate {
        fun accept(x: Double, z: Double): Boolean
    }
}
