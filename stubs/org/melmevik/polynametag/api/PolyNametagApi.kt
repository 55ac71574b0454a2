// Stand-in for PolyNametag's styling API (another mod, not served; PolyPlus asks it only when the mod is
// installed): a name tag keeps the colour it is given, its text at the given height, no shadow and no
// background of its own; nothing is handed over when the background is yielded.
package org.melmevik.polynametag.api

object PolyNametagApi {
    const val VERSION = 2

    /** How PolyNametag would draw a tag of [width] at ([x], [y]) in [color]. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun style(color: Int, captured: Boolean, probeBackground: Int, seeThrough: Boolean, x: Float, y: Float, width: Int): Style =
        Style(textY = y, textColor = color, textShadow = false, ownBackground = false, x, y, x + width, y)

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun yieldBackground(yield: Boolean) {}

    class Style(
        val textY: Float,
        val textColor: Int,
        val textShadow: Boolean,
        val ownBackground: Boolean,
        val backgroundLeft: Float,
        val backgroundTop: Float,
        val backgroundRight: Float,
        val backgroundBottom: Float,
    )
}
