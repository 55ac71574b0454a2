/*
 * Computes where a popup sits: gap pixels above its anchor, lined up with the anchor's left edge
 * or, with alignEnd, its right edge.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places the popup above the anchor, clamped horizontally to the window.
 * Falls back below only when there's no room above.
 */
internal class AbovePosition(
    private val gap: Int,
    private val alignEnd: Boolean = false,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = if (alignEnd) anchorBounds.right - popupContentSize.width else anchorBounds.left
        // The upper bound is floored at zero so coerceIn stays valid when the popup is wider than
        // the window; x then becomes 0.
        val clampedX = x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        val above = anchorBounds.top - popupContentSize.height - gap
        val below = (anchorBounds.bottom + gap).coerceAtMost((windowSize.height - popupContentSize.height).coerceAtLeast(0))
        // A negative above would clip the window top, so the below position, capped to fit the
        // window height, is used instead.
        return IntOffset(clampedX, if (above >= 0) above else below)
    }
}
