// Stand-in: org.melmevik.design's context menu modifier is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.MenuEntry
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu as oneConfigContextMenu

fun Modifier.contextMenu(
    items: () -> List<MenuEntry> = { emptyList() },
    menu: () -> List<MenuEntry> = items,
    menuItems: () -> List<MenuEntry> = menu,
): Modifier = oneConfigContextMenu(menuItems)
