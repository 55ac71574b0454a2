// Stand-in for the maker's system media session library (org.melmevik.mediasession, not served): colours
// picked from cover art given as RGBA bytes (four a pixel), returned as opaque ARGB ints.
package org.melmevik.mediasession

object ArtColors {
    /** The most vivid opaque pixel (highest saturation times brightness); white when none is opaque. */
    @JvmStatic
    fun vividColor(pixels: ByteArray, width: Int, height: Int): Int {
        var best = 0xFFFFFFFF.toInt()
        var bestScore = -1f
        for (i in 0 until minOf(pixels.size / 4, width * height)) {
            if (pixels[i * 4 + 3].toInt() and 0xFF < 128) continue
            val r = pixels[i * 4].toInt() and 0xFF
            val g = pixels[i * 4 + 1].toInt() and 0xFF
            val b = pixels[i * 4 + 2].toInt() and 0xFF
            val max = maxOf(r, g, b)
            val min = minOf(r, g, b)
            val score = if (max == 0) 0f else (max - min).toFloat() / max * max / 255f
            if (score > bestScore) {
                bestScore = score
                best = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return best
    }

    /** The mean colour of the opaque pixels, or null when none is opaque. */
    @JvmStatic
    fun averageColor(pixels: ByteArray): Int? {
        var r = 0L
        var g = 0L
        var b = 0L
        var n = 0L
        for (i in 0 until pixels.size / 4) {
            if (pixels[i * 4 + 3].toInt() and 0xFF < 128) continue
            r += pixels[i * 4].toInt() and 0xFF
            g += pixels[i * 4 + 1].toInt() and 0xFF
            b += pixels[i * 4 + 2].toInt() and 0xFF
            n++
        }
        if (n == 0L) return null
        return (0xFF shl 24) or ((r / n).toInt() shl 16) or ((g / n).toInt() shl 8) or (b / n).toInt()
    }
}
