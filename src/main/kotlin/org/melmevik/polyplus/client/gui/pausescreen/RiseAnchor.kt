package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** Positions a popup above its anchor; below when there is not room. */
private class RiseAnchor(
    private val gap: Int,
    /** Center above the anchor instead of aligning to its left edge. */
    private val centered: Boolean,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Above needs room: top 100, gap 4, height 50 gives 46. A negative result flips the popup
        // below the anchor.
        val y = (anchorBounds.top - gap - popupContentSize.height)
            .let { if (it >= 0) it else anchorBounds.bottom + gap }
        val x = if (centered) anchorBounds.center.x - popupContentSize.width / 2 else anchorBounds.left
        // Floored at 0 so coerceIn never gets an inverted range; a popup larger than the window
        // pins to the origin.
        val maxX = (windowSize.width - popupContentSize.width).coerceAtLeast(0)
        val maxY = (windowSize.height - popupContentSize.height).coerceAtLeast(0)
        return IntOffset(x.coerceIn(0, maxX), y.coerceIn(0, maxY))
    }
}
