// Stand-in for OneConfig's menu list (the maker's library, not served): the entries of a menu in a
// column on the menu surface (scrolling when asked): actions run their handler and close the menu
// (an action with a submenu opens it below instead), headings and separators group the rows.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

private val DefaultSurface: @Composable (Modifier) -> Modifier = { modifier ->
    val theme = OneConfigTheme.current
    modifier.background(theme.surface, theme.popupShape)
}

@Composable
fun MenuList(
    items: List<MenuEntry>,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    size: MenuItemSize = MenuItemSize.Regular,
    surface: @Composable (Modifier) -> Modifier = DefaultSurface,
    scrollable: Boolean = false,
) {
    val column = surface(modifier.width(220.dp)).padding(4.dp)
    Column(if (scrollable) column.verticalScroll(rememberScrollState()) else column) {
        MenuEntries(items, onDismiss, size)
    }
}

@Composable
internal fun MenuEntries(items: List<MenuEntry>, onDismiss: () -> Unit, size: MenuItemSize) {
    val theme = OneConfigTheme.current
    for (entry in items) when (entry) {
        is MenuAction -> MenuActionRow(entry, onDismiss)
        is MenuSeparator -> Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(theme.borderColor))
        is MenuHeading -> SectionHeader(entry.text, contentPadding = androidx.compose.foundation.layout.PaddingValues(8.dp, 4.dp))
        is MenuCustomItem -> entry.content()
        is MenuRadioGroup<*> -> RadioRows(entry, onDismiss, size)
    }
}

@Composable
private fun <T> RadioRows(group: MenuRadioGroup<T>, onDismiss: () -> Unit, size: MenuItemSize) {
    for (option in group.options) {
        MenuItem(group.label(option), size = size, selected = option == group.selected) {
            group.onSelect(option)
            if (!group.keepOpen) onDismiss()
        }
    }
}

@Composable
private fun MenuActionRow(action: MenuAction, onDismiss: () -> Unit) {
    var open by remember(action) { mutableStateOf(false) }
    val note = action.shortcut ?: action.badge ?: action.description ?: if (action.submenu.isNotEmpty()) "›" else null
    MenuItem(action.label, action.icon, note, action.size, action.destructive || action.dangerous, action.checked, action.enabled) {
        if (action.submenu.isNotEmpty()) {
            open = !open
        } else {
            action.onClick()
            onDismiss()
        }
    }
    if (open) Column(Modifier.padding(start = 12.dp)) { MenuEntries(action.submenu, onDismiss, action.size) }
}
