package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places the widget popup beside where it was clicked: above a tile at
 * the bottom of the screen, to the left for a toolbar button on the
 * right, clamped inside [margin] so a popup near a corner never flies off
 * the window.
 */
internal class WidgetAnchor(
    private val gap: Int,
    private val margin: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // coerceAtLeast keeps maxX at or above margin when the popup is wider than the window
        // allows. This stops coerceIn from throwing on an empty range.
        val maxX = (windowSize.width - popupContentSize.width - margin).coerceAtLeast(margin)
        val maxY = (windowSize.height - popupContentSize.height - margin).coerceAtLeast(margin)
        // A tile at the bottom opens upward; a toolbar button on the
        // right opens leftward. Both clamp so an edge-hugging anchor
        // keeps the popup fully on screen.
        val above = anchorBounds.top - gap - popupContentSize.height
        // Opens upward only for anchors in the lower half, and only when the popup fits above
        // within margin. Otherwise it opens to the side.
        return if (anchorBounds.center.y > windowSize.height / 2 && above >= margin) {
            IntOffset(anchorBounds.left.coerceIn(margin, maxX), above)
        } else {
            val x =
                if (anchorBounds.center.x > windowSize.width / 2) {
                    // For example, left 900, gap 8 and width 200 give x = 692 before clamping.
                    anchorBounds.left - gap - popupContentSize.width
                } else {
                    anchorBounds.right + gap
                }.coerceIn(margin, maxX)
            IntOffset(x, anchorBounds.top.coerceIn(margin, maxY))
        }
    }
}
