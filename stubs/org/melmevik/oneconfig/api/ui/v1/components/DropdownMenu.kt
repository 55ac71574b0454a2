// Stand-in for OneConfig's dropdown menu (the maker's library, not served): while expanded, a popup
// beside its anchor (the enclosing layout) listing the entries, or the caller's rows; a click
// outside it dismisses it.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun DropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    items: List<MenuEntry>,
    modifier: Modifier = Modifier,
    placement: Placement = Placement.BelowStart,
    gap: Dp = 4.dp,
    matchAnchorWidth: Boolean = false,
) = DropdownMenu(expanded, onDismissRequest, modifier, placement, gap) {
    MenuEntries(items, onDismissRequest, MenuItemSize.Regular)
}

/** A dropdown menu given its entries under another name. */
@Composable
fun DropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    entries: List<MenuEntry>,
    modifier: Modifier = Modifier,
    placement: Placement = Placement.BelowStart,
    gap: Dp = 4.dp,
    matchAnchorWidth: Boolean = false,
    size: MenuItemSize = MenuItemSize.Regular,
) = DropdownMenu(expanded, onDismissRequest, modifier, placement, gap) { MenuEntries(entries, onDismissRequest, size) }

/** A dropdown menu whose rows the caller draws. */
@Composable
fun DropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    placement: Placement = Placement.BelowStart,
    gap: Dp = 4.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (!expanded) return
    val theme = OneConfigTheme.current
    Popup(rememberAnchoredPosition(placement, gap), onDismissRequest, PopupProperties(focusable = true)) {
        Column(
            (if (modifier == Modifier) Modifier.width(220.dp) else modifier)
                .background(theme.surface, theme.popupShape).padding(4.dp),
            content = content,
        )
    }
}
