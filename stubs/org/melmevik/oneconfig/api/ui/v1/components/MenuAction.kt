// Stand-in for OneConfig's menu action (the maker's library, not served): a menu row that runs
// onClick, with an optional icon, check mark, badge, shortcut, note and submenu; a destructive
// (danger, dangerous) one is drawn in red.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.graphics.Color

class MenuAction(
    val label: String,
    val onClick: () -> Unit = {},
    val icon: String? = null,
    val enabled: Boolean = true,
    val destructive: Boolean = false,
    val checked: Boolean = false,
    val size: MenuItemSize = MenuItemSize.Regular,
    val color: Color? = null,
    val badge: String? = null,
    val shortcut: String? = null,
    val description: String? = null,
    val submenu: List<MenuEntry> = emptyList(),
    val danger: Boolean = false,
    val dangerous: Boolean = danger,
) : MenuEntry {
    /** An action given its icon before its handler. */
    constructor(
        label: String,
        icon: String?,
        enabled: Boolean = true,
        destructive: Boolean = false,
        onClick: () -> Unit = {},
    ) : this(label, onClick, icon, enabled, destructive)
}
