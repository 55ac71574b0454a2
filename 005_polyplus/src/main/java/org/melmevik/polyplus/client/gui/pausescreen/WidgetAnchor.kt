/*
 * Chooses where a widget popup opens relative to the element that triggered it: above if possible,
 * otherwise on the side facing the screen's centre. Every result is kept within margin of the
 * window edges.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Anchors a widget popup to its [anchorBounds]: above the element when the anchor is in the lower half
 * of the screen and there's room, otherwise beside it, on the left when the anchor is in the right half
 * of the screen and on the right otherwise. Always leaves [margin] of slack from the screen edges.
 */
private class WidgetAnchor(
    private val gap: Int,
    private val margin: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // These bounds are floored at margin so coerceIn still has a valid range when the popup is
        // larger than the window.
        val maxX = (windowSize.width - popupContentSize.width - margin).coerceAtLeast(margin)
        val maxY = (windowSize.height - popupContentSize.height - margin).coerceAtLeast(margin)

        // Above the element, but only when the anchor sits in the lower half of the screen and there's
        // room.
        val above = anchorBounds.top - gap - popupContentSize.height
        // Requiring above >= margin keeps the popup's top inside the margin, which is why only x
        // is clamped on this path.
        if (anchorBounds.center.y > windowSize.height / 2 && above >= margin) {
            return IntOffset(anchorBounds.left.coerceIn(margin, maxX), above)
        }

        val onLeftSide = anchorBounds.center.x > windowSize.width / 2
        // For example, window width 800, anchor from 600 to 700, gap 4 and popup width 200: the
        // centre 650 is past 400, so x = 600 - 4 - 200 = 396.
        val sidePreference = if (onLeftSide) anchorBounds.left - gap - popupContentSize.width
                             else anchorBounds.right + gap
        val x = sidePreference.coerceIn(margin, maxX)
        val y = anchorBounds.top.coerceIn(margin, maxY)
        return IntOffset(x, y)
    }
}
