/*
 * Converts a part matrix into translation, per-axis scale and three Euler angles, and back again.
 * decompose reads a JOML matrix into the mutable fields, and compose writes the same components
 * into a destination matrix. compose applies translation, then rotateZYX, then scale, and
 * decompose extracts its angles to match that order.
 */
package org.melmevik.polyplus.client.emotes.playback

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.joml.Matrix4f

// scales below this are treated as zero: 3x3 normalization divides by them
private const val MIN_SCALE = 1e-6f

/**
 * Mutable position / rotation / scale decomposition of a part matrix.
 *
 * [compose] rebuilds a matrix from the same representation (translation, then
 * rotateZYX, then scale).
 */
class PartTransform {
    var x = 0f
    var y = 0f
    var z = 0f

    var xRot = 0f
    var yRot = 0f
    var zRot = 0f

    var xScale = 1f
    var yScale = 1f
    var zScale = 1f

    /**
     * Splits [matrix] into translation, per-axis scale (column lengths) and
     * [xRot]/[yRot]/[zRot] as used by [compose]. Degenerate scales yield zero rotation.
     */
    fun decompose(matrix: Matrix4f): PartTransform {
        x = matrix.m30()
        y = matrix.m31()
        z = matrix.m32()
        // Each scale is the length of one column (m00, m01, m02 is the first column in JOML's
        // naming), so a first column of (2, 0, 0) gives xScale 2; scales are never negative.
        xScale = length(matrix.m00(), matrix.m01(), matrix.m02())
        yScale = length(matrix.m10(), matrix.m11(), matrix.m12())
        zScale = length(matrix.m20(), matrix.m21(), matrix.m22())
        // Translation and scales are still written here; only the angles are zeroed.
        if (xScale < MIN_SCALE || yScale < MIN_SCALE || zScale < MIN_SCALE) {
            // a degenerate pose should not raise inside the render pass
            xRot = 0f
            yRot = 0f
            zRot = 0f
            return this
        }
        val r00 = matrix.m00() / xScale
        val r10 = matrix.m01() / xScale
        val r20 = matrix.m02() / xScale
        val r01 = matrix.m10() / yScale
        val r11 = matrix.m11() / yScale
        val r02 = matrix.m20() / zScale
        val r12 = matrix.m21() / zScale
        // With the rotation columns normalized, zRot and yRot come from the first column and xRot
        // from the second and third after undoing zRot.
        zRot = atan2(r10, r00)
        yRot = atan2(-r20, sqrt(r00 * r00 + r10 * r10))
        val sin = sin(zRot)
        val cos = cos(zRot)
        xRot = atan2(sin * r02 - cos * r12, cos * r11 - sin * r01)
        return this
    }

    companion object {
        /**
         * Rebuilds [dest] from the decomposed components: translation, then
         * rotateZYX, then scale.
         */
        @Suppress("LongParameterList")
        fun compose(
            dest: Matrix4f,
            x: Float,
            y: Float,
            z: Float,
            xRot: Float,
            yRot: Float,
            zRot: Float,
            xScale: Float = 1f,
            yScale: Float = 1f,
            zScale: Float = 1f,
        ): Matrix4f =
            dest
                .translation(x, y, z)
                .rotateZYX(zRot, yRot, xRot)
                .scale(xScale, yScale, zScale)

        private fun length(a: Float, b: Float, c: Float): Float = sqrt(a * a + b * b + c * c)
    }
}
