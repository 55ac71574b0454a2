/*
 * Positions a popup to the left of its anchor element, using only the anchor bounds, window size
 * and popup size. Layout direction is ignored.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Anchors the popup to the left of [anchorBounds] with its top at the anchor's top, pulling it back
 * on-screen (keeping [margin] from the edges) if it would overflow.
 */
internal class SideAnchor(private val gap: Int, private val margin: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // The upper bound never drops below margin, so coerceIn always gets a valid range. For
        // example, window 300, popup 320 and margin 8 give -28, which is raised to 8.
        val maxX = (windowSize.width - popupContentSize.width - margin).coerceAtLeast(margin)
        val maxY = (windowSize.height - popupContentSize.height - margin).coerceAtLeast(margin)
        // For example, anchor left 100, gap 4 and popup width 150 want x = -54, which is pulled up
        // to margin.
        val x = (anchorBounds.left - gap - popupContentSize.width).coerceIn(margin, maxX)
        val y = anchorBounds.top.coerceIn(margin, maxY)
        return IntOffset(x, y)
    }
}
