// Stand-in for OneConfig's anchored popup positions (the maker's library, not served): a popup
// placed above or below its anchor, gap away from it, lined up with the anchor's start, centre or
// end (moved inward by offset), and kept inside the window.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider

internal class AnchoredPosition(
    private val above: Boolean,
    private val alignment: Alignment.Horizontal,
    private val gap: Int,
    private val offset: Int,
) : PopupPositionProvider {
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
        val x = when (alignment) {
            Alignment.End -> anchorBounds.right - popupContentSize.width - offset
            Alignment.Start -> anchorBounds.left + offset
            else -> anchorBounds.center.x - popupContentSize.width / 2
        }
        val y = if (above) anchorBounds.top - gap - popupContentSize.height else anchorBounds.bottom + gap
        return IntOffset(
            x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
            y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
        )
    }
}

@Composable
fun rememberAnchoredPosition(placement: Placement, gap: Dp = 4.dp, offset: Dp = 0.dp): PopupPositionProvider {
    val density = LocalDensity.current
    return remember(placement, gap, offset, density) {
        with(density) { AnchoredPosition(placement.above, placement.alignment, gap.roundToPx(), offset.roundToPx()) }
    }
}
