/*
 * Builds a camera basis from position, yaw and pitch, then uses it to measure depth along the look
 * direction and to project boxes into screen coordinates scaled so the field-of-view edge lands at
 * plus or minus 1. GiftSpot reads forward and right for ground-plane scoring and calls depth and
 * frame for its screen checks.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/** Camera projection used to place gifts and to frame boxes on screen. */
class GiftView(
    val x: Double,
    val y: Double,
    val z: Double,
    yaw: Double,
    pitch: Double,
    fov: Double = SQUARE_FOV,
    aspect: Double = 1.0,
) {
    private val lookX: Double
    private val lookY: Double
    private val lookZ: Double
    val forwardX: Double
    val forwardZ: Double
    val rightX: Double
    val rightZ: Double
    private val upX: Double
    private val upY: Double
    private val upZ: Double
    private val spanX: Double
    private val spanY: Double

    init {
        val rad = Math.toRadians(yaw)
        val tip = Math.toRadians(pitch)
        // Yaw 0 faces +z, and right is forward turned so that yaw 0 gives right (-1, 0); positive
        // pitch tips the look direction downward.
        forwardX = -sin(rad)
        forwardZ = cos(rad)
        lookX = forwardX * cos(tip)
        lookY = -sin(tip)
        lookZ = forwardZ * cos(tip)
        rightX = -forwardZ
        rightZ = forwardX
        // up is the cross product of right and look, so at yaw 0 and pitch 0 it is (0, 1, 0).
        upX = -rightZ * lookY
        upY = rightZ * lookX - rightX * lookZ
        upZ = rightX * lookY
        val degrees = Math.toRadians(fov / 2)
        // A tangent that is not finite or not positive, as at a field of view of 0 or 180, falls
        // back to 1; the default of 90 gives exactly 1.
        val scale = tan(degrees).takeIf { abs(it) <= Double.MAX_VALUE && it > 0 } ?: 1.0
        spanY = scale
        spanX = scale * ((aspect).takeIf { abs(it) <= Double.MAX_VALUE && it > 0 } ?: 1.0)
    }

    fun depth(px: Double, py: Double, pz: Double): Double =
        (px - x) * lookX + (py - y) * lookY + (pz - z) * lookZ

    /** Projects the eight corners into the box; false if any corner is too close or behind the camera. */
    fun frame(
        box: GiftBox, minX: Double, minY: Double, minZ: Double,
        maxX: Double, maxY: Double, maxZ: Double,
    ): Boolean {
        for (bits in 0 until 8) {
            val px = if (bits and 1 == 0) minX else maxX
            val py = if (bits and 2 == 0) minY else maxY
            val pz = if (bits and 4 == 0) minZ else maxZ
            val step = depth(px, py, pz)
            // A corner within MIN_DEPTH of the camera plane or behind it aborts, leaving the box
            // holding only the corners already included.
            if (step <= MIN_DEPTH) return false
            val dx = px - x
            val dy = py - y
            val dz = pz - z
            val side = dx * rightX + dz * rightZ
            val lift = dx * upX + dy * upY + dz * upZ
            // Dividing by depth and span maps a corner 2 blocks right at depth 4 with span 1 to x
            // 0.5.
            box.include(side / step / spanX, lift / step / spanY)
        }

        return true
    }

    private companion object {
        const val MIN_DEPTH = 0.1
        const val SQUARE_FOV = 90.0
    }
}
