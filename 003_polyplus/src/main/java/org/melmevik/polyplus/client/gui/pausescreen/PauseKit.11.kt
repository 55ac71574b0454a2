/*
 * Positions the pause screen's popups and provides a silent-ripple click modifier. SideAnchor puts
 * a popup beside its trigger, while RiseAnchor puts it below the trigger or above it.
 * rememberToolAnchor picks between the two, and rememberRiseAnchor remembers a RiseAnchor keyed on
 * its gap. Dp values are rounded to pixels through LocalDensity first, so both providers work only
 * in window pixels.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider
import org.melmevik.polyplus.client.gui.playButtonClickSound
import org.melmevik.polyplus.client.gui.lobbyshell.LocalRootSize

private val POPUP_EDGE = 0.dp
private val SIDE_GAP = 0.dp

@Composable
fun rememberToolAnchor(side: Boolean): PopupPositionProvider {
    val density = LocalDensity.current
    val gap = with(density) { SIDE_GAP.roundToPx() }
    val margin = with(density) { POPUP_EDGE.roundToPx() }
    // Both anchors are remembered on every call, whatever side is, so the remember calls keep the
    // same order across recompositions when side changes.
    val rise = rememberRiseAnchor()
    val anchor = remember(gap, margin) { SideAnchor(gap, margin) }
    return if (side) anchor else rise
}

private class SideAnchor(private val gap: Int, private val margin: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Prefers the right side and falls back to the left of the trigger; that left position is
        // not clamped to the window.
        val roomOnRight =
            windowSize.width - anchorBounds.right - gap - margin >= popupContentSize.width
        val x = if (roomOnRight) anchorBounds.right + gap
        else anchorBounds.left - gap - popupContentSize.width
        // Bottom edges line up, then y is held within the margins. For example, with window 800,
        // popup 300 and margin 16, y may range over 16..484, so an anchor bottom of 100 gives
        // -200, raised to 16.
        val y = (anchorBounds.bottom - popupContentSize.height).coerceIn(
            margin,
            (windowSize.height - popupContentSize.height - margin).coerceAtLeast(0),
        )
        return IntOffset(x, y)
    }
}

/** Below the trigger, or above it when there is no room below; x is clamped to the window. */
private class RiseAnchor(private val px: Int, private val centered: Boolean) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val fitBelow = anchorBounds.bottom + px + popupContentSize.height <= windowSize.height
        // Only x is clamped; when flipped above, y can go negative if there is no room above
        // either.
        val y =
            if (fitBelow) anchorBounds.bottom + px
            else anchorBounds.top - px - popupContentSize.height
        // For example, with window width 400, popup 150 and anchor centre 380, x is 305, which is
        // clamped to 250 so the popup's right edge meets the window.
        val x = if (centered) {
            (anchorBounds.center.x - popupContentSize.width / 2)
                .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        } else {
            anchorBounds.left.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        }
        return IntOffset(x, y)
    }
}

fun Modifier.quietClick(
    interaction: MutableInteractionSource,
    onClick: () -> Unit,
): Modifier = clickable(interactionSource = interaction, indication = null) {
    playButtonClickSound()
    onClick()
}

/**
 * Anchor just below the trigger, [gap] away from it. Pass [centered] to centre the popup under
 * the trigger.
 */
@Composable
fun rememberRiseAnchor(
    gap: Dp = 10.dp,
    centered: Boolean = false,
): PopupPositionProvider {
    val density = LocalDensity.current
    val px = with(density) { gap.roundToPx() }
    return remember(px, centered) { RiseAnchor(px, centered) }
}

/**
 * Max popup height: the root height less [margin] on both sides, at least 120.dp; infinite while
 * the root has no height yet.
 */
@Composable
fun popupMaxHeight(margin: Dp = 16.dp): Dp {
    val root = LocalRootSize.current
    val density = LocalDensity.current
    if (root.height <= 0f) return Dp.Infinity
    // For example, a 1600 px root at density 2 is 800.dp, and less 32.dp gives 768.dp; a 200 px
    // root gives 68.dp, raised to 120.dp.
    return (with(density) { root.height.toDp() } - (margin * 2)).coerceAtLeast(120.dp)
}
