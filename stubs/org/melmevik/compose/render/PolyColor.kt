// Stand-in for the maker's colour type (org.melmevik.compose, not served): an ARGB colour, or a
// chroma colour whose hue turns with time (one turn every 10 / [chromaSpeed] seconds) at the
// colour's saturation, brightness and alpha.
package org.melmevik.compose.render

import androidx.compose.ui.graphics.Color

data class PolyColor @JvmOverloads constructor(val argb: Int, val chroma: Boolean = false, val chromaSpeed: Float = 1f) {
    /** The colour to draw now. */
    fun toColor(): Color {
        if (!chroma) return Color(argb)
        val hsb = java.awt.Color.RGBtoHSB((argb shr 16) and 0xFF, (argb shr 8) and 0xFF, argb and 0xFF, null)
        val turn = System.currentTimeMillis() / 10_000.0 * chromaSpeed
        val rgb = java.awt.Color.HSBtoRGB((turn % 1.0).toFloat(), hsb[1], hsb[2])
        return Color((argb and 0xFF000000.toInt()) or (rgb and 0xFFFFFF))
    }
}
