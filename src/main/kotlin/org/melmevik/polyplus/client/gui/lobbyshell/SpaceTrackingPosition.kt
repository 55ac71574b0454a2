/*
 * Wraps another popup position provider. Each time a position is calculated, it reports the larger
 * of the space above and below the anchor, then returns the base result unchanged. This lets
 * callers size popup content to the room available.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.max

/** Delegates positioning to [base], reporting the larger space above or below the anchor to [onSpace]. */
internal class SpaceTrackingPosition(private val base: PopupPositionProvider, private val onSpace: (Int) -> Unit) :
    PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // For example, an anchor at top 100 and bottom 300 in an 800-high window has 500 below, so
        // 500 is reported.
        onSpace(max(anchorBounds.top, windowSize.height - anchorBounds.bottom))
        return base.calculatePosition(anchorBounds, windowSize, layoutDirection, popupContentSize)
    }
}
