/*
 * Measures how far a model's local box reaches toward a world direction. The direction is rotated
 * into the model's local axes, then each axis takes whichever bound lies farther along it.
 */
package org.melmevik.polyplus.client.pets

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Local x-z bounds of a rendered pet model; [top] is the tallest point.
 */
class PetExtent(
    private val minX: Float, private val maxX: Float,
    private val minZ: Float, private val maxZ: Float,
    val top: Float
) {
    /**
     * Planar reach of the model toward a direction given in world space, measured from the
     * model's center when facing [yawRadians].
     */
    fun reach(yawRadians: Float, towardX: Float, towardZ: Float): Float {
        val c = cos(yawRadians)
        val s = sin(yawRadians)
        // Rotate the direction into the model's local frame.
        val localX = c * towardX + s * towardZ
        val localZ = c * towardZ - s * towardX
        // With minX -0.5 and maxX 0.3, a local direction of (1, 0) gives 0.3 and (-1, 0) gives
        // 0.5.
        return max(minX * localX, maxX * localX) + max(minZ * localZ, maxZ * localZ)
    }
}
