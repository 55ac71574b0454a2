// Stand-in for Minecraft's font renderer (host class, not rebuilt; no GL here, so nothing is
// drawn): fixed-width glyphs, 6 GUI pixels a character and 9 a line.
package net.minecraft.client.gui

import net.minecraft.network.chat.Component

class Font {
    val lineHeight = 9

    fun width(text: String): Int = text.length * GLYPH_WIDTH

    fun width(text: Component): Int = width(text.string)

    /** Draws [text] with its shadow at ([x], [y]) and returns the x after it. */
    fun drawShadow(text: String, x: Float, y: Float, color: Int): Int = x.toInt() + width(text)

    companion object {
        const val GLYPH_WIDTH = 6
    }
}
