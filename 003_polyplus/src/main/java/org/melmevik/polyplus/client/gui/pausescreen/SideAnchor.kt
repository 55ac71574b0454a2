/*
 * Computes one stateless popup offset: the left edge goes gap pixels before the anchor's left, the
 * top follows the anchor's top, and each axis is clamped to the range from margin to its max.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** Places a popup to the left of its anchor, top-aligned, kept within the window margins. */
private class SideAnchor(private val gap: Int, private val margin: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Flooring at margin keeps the clamp range valid, since coerceIn throws when min exceeds
        // max; a popup too wide for the window then pins to margin.
        val maxX = (windowSize.width - popupContentSize.width - margin).coerceAtLeast(margin)
        val maxY = (windowSize.height - popupContentSize.height - margin).coerceAtLeast(margin)
        // Example: anchor left 100, gap 4, width 200 gives -104, raised to margin 8, so the popup
        // may then cover the anchor.
        val x = (anchorBounds.left - gap - popupContentSize.width).coerceIn(margin, maxX)
        val y = anchorBounds.top.coerceIn(margin, maxY)
        return IntOffset(x, y)
    }
}
