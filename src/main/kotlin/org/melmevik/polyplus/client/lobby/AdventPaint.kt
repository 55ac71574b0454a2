/*
 * Averages the brightness of the texture under a door face so ink can be chosen to contrast with
 * it. It scales the face's UV box from model texture space onto the stored ARGB image, then takes
 * the mean luma of the opaque texels in 0..1. Zero sizes or a box with no opaque texels give 0.0.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.max
import kotlin.math.min

/**
 * Samples a model's own body texture so door face ink can be picked to stay
 * legible against it.
 */
internal class AdventPaint(
    private val width: Int,
    private val height: Int,
    private val pixels: IntArray,
    private val textureWidth: Int,
    private val textureHeight: Int,
) {
    /**
     * Mean luminance of the opaque texels under a face's UV box. The box is scaled
     * from the model's texture UV space onto the texture image.
     */
    fun luminance(u: Float, v: Float, du: Float, dv: Float): Double {
        if (width <= 0 || height <= 0 || textureWidth <= 0 || textureHeight <= 0) return 0.0
        val scaleX = width.toDouble() / textureWidth
        val scaleY = height.toDouble() / textureHeight
        val x0 = (min(u, u + du) * scaleX).toInt().coerceIn(0, width - 1)
        // x1 is forced at least one past x0, so the box always covers a texel even when du is zero
        // or u lies off the image. Example: width 64 and textureWidth 32 give scaleX 2, so u 4 and
        // du 2 map to x0 8 and x1 12.
        val x1 = (max(u, u + du) * scaleX).toInt().coerceIn(x0 + 1, width)
        val y0 = (min(v, v + dv) * scaleY).toInt().coerceIn(0, height - 1)
        val y1 = (max(v, v + dv) * scaleY).toInt().coerceIn(y0 + 1, height)
        var total = 0.0
        var count = 0
        for (y in y0 until y1) {
            for (x in x0 until x1) {
                // Pixels are row-major, so the array must hold width * height entries.
                val argb = pixels[y * width + x]
                if ((argb ushr 24) < OPAQUE) continue // cutout holes carry no door colour
                val r = (argb shr 16) and 0xFF
                val g = (argb shr 8) and 0xFF
                val b = argb and 0xFF
                total += (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255.0 // Rec.709 luma weights
                count++
            }
        }
        // A box made only of holes counts as black rather than dividing by zero.
        return if (count == 0) 0.0 else total / count
    }

    private companion object {
        /** Alpha at which a cutout texel counts as door, not a hole. */
        const val OPAQUE = 128
    }
}
