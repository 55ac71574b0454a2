// Stand-in for OneConfig's popup button (the maker's library, not served): a trigger (an icon
// button, or the caller's own) that opens and closes a popup beside it; the popup's content gets
// a close action, and Escape or a click outside closes it too.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

@Composable
fun AnchoredPopupButton(
    label: String,
    trigger: @Composable (open: Boolean, toggle: () -> Unit, triggerModifier: Modifier) -> Unit,
    modifier: Modifier = Modifier,
    placement: Placement = Placement.BelowEnd,
    gap: Dp = 4.dp,
    content: @Composable (close: () -> Unit) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val close = remember { { open = false } }
    Box(modifier) {
        trigger(open, { open = !open }, Modifier)
        if (open) {
            EscapeCloses(close)
            Popup(rememberAnchoredPosition(placement, gap), close, PopupProperties(focusable = true)) { content(close) }
        }
    }
}

/** A popup button whose trigger is an icon button labelled [label]. */
@Composable
fun AnchoredPopupButton(
    icon: String,
    label: String,
    modifier: Modifier = Modifier,
    placement: Placement = Placement.BelowEnd,
    gap: Dp = 4.dp,
    content: @Composable (close: () -> Unit) -> Unit,
) = AnchoredPopupButton(label, { open, toggle, triggerModifier ->
    IconButton(icon, label, toggle, triggerModifier, selected = open)
}, modifier, placement, gap, content)

/** A popup button whose icon's label is given as its description. */
@Composable
fun AnchoredPopupButton(
    icon: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
    placement: Placement = Placement.BelowEnd,
    gap: Dp = 4.dp,
    tooltip: Boolean = true,
    content: @Composable (close: () -> Unit) -> Unit,
) = AnchoredPopupButton(icon, label = contentDescription, modifier, placement, gap, content)

/** A popup button whose icon is given by its key (the folder picker's). */
@Composable
fun AnchoredPopupButton(
    iconKey: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
    placement: Placement = Placement.BelowEnd,
    content: @Composable (close: () -> Unit) -> Unit,
) = AnchoredPopupButton(iconKey, label = contentDescription, modifier, placement, content = content)
