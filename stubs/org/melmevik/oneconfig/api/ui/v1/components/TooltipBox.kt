// Stand-in for OneConfig's tooltip box (the maker's library, not served): its content, and its
// text in a small popup above or below it once the pointer has rested on it for delayMillis (a
// null text shows none; nor while a child control shows its own). A pointer-transparent box only
// watches the pointer, never consumes it.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import kotlinx.coroutines.delay
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun TooltipBox(
    text: String?,
    modifier: Modifier = Modifier,
    placement: TooltipPlacement = TooltipPlacement.AboveCenter,
    maxWidth: Dp = Dp.Unspecified,
    delayMillis: Long = 500L,
    interactive: Boolean = true,
    show: Long = delayMillis,
    pointerTransparent: Boolean = false,
    content: @Composable () -> Unit,
) {
    var inside by remember { mutableStateOf(false) }
    var shown by remember { mutableStateOf(false) }
    // Children that show tooltips of their own report their hover here (TooltipChildHover).
    val childHovers = remember { mutableStateOf(0) }
    LaunchedEffect(inside, text) {
        shown = false
        if (inside && text != null) {
            delay(show)
            shown = true
        }
    }
    Box(
        modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    when (event.type) {
                        PointerEventType.Enter, PointerEventType.Move -> inside = true
                        PointerEventType.Exit -> inside = false
                        PointerEventType.Press -> if (!interactive || pointerTransparent) inside = false
                    }
                }
            }
        },
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalTooltipChildHovers provides childHovers) { content() }
        if (shown && text != null && childHovers.value == 0) {
            val theme = OneConfigTheme.current
            val density = LocalDensity.current
            Popup(popupPositionProvider = remember(placement, density) {
                AnchoredPosition(placement.above, placement.alignment, with(density) { 4.dp.roundToPx() }, 0)
            }) {
                Text(
                    text,
                    Modifier.widthIn(max = if (maxWidth == Dp.Unspecified) 240.dp else maxWidth)
                        .background(theme.surface, RoundedCornerShape(4.dp)).padding(6.dp, 3.dp),
                    style = theme.typography.small,
                )
            }
        }
    }
}

/** A tooltip box given its widest width before its other settings. */
@Composable
fun TooltipBox(
    text: String?,
    maxWidth: Dp,
    modifier: Modifier = Modifier,
    placement: TooltipPlacement = TooltipPlacement.AboveCenter,
    delayMillis: Long = 500L,
    content: @Composable () -> Unit,
) = TooltipBox(text, modifier, placement, maxWidth, delayMillis, content = content)
