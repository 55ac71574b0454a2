// Stand-in for OneConfig's control indication (the maker's library, not served): how a control shows
// hover and press: how much its fill brightens, how far it scales, and whether it draws an outline.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.unit.Dp

data class ControlIndication(
    val hoverAlphaShift: Float = 0.08f,
    val scale: Float = 0.02f,
    val interactive: Boolean = true,
    val outline: Boolean = false,
    val outlineOnHover: Boolean = outline,
) {
    /** Given in full, a null standing for the default (004's wheel slot passes them so). */
    constructor(hoverAlphaShift: Float, scale: Float?, interactive: Boolean?, outline: Boolean?, outlineOnHover: Boolean) :
        this(hoverAlphaShift, scale ?: 0.02f, interactive ?: true, outline ?: false, outlineOnHover)

    /** An indication given as its hover fill (the one kind callers give, [Bg.None]: no fill) and the outline it draws on hover. */
    constructor(@Suppress("UNUSED_PARAMETER") bg: Bg, outline: Outline?) : this(hoverAlphaShift = 0f, outlineOnHover = outline != null)

    enum class Bg { None }

    class Outline(val color: OutlineColor, val width: Dp)

    enum class OutlineColor { Border }
}
