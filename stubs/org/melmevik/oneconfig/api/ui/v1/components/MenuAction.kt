// Stand-in for OneConfig's menu action (the maker's library, not served): a menu row that runs its
// handler, with an optional icon, check mark, badge, shortcut or end label, note and submenu
// (children); an active one (the current choice) is checked; a destructive (danger, dangerous) one is drawn in red; a disabled one
// tells why by its disabled reason. The callers name the handler onClick, onSelect, onTrigger or action, the
// label text and the icon iconResource; an action that can't play (playable) is disabled.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.graphics.Color

class MenuAction(
    label: String = "",
    onClick: () -> Unit = {},
    icon: String? = null,
    enabled: Boolean = true,
    val destructive: Boolean = false,
    checked: Boolean = false,
    val size: MenuItemSize = MenuItemSize.Regular,
    val color: Color? = null,
    val badge: String? = null,
    shortcut: String? = null,
    description: String? = null,
    submenu: List<MenuEntry> = emptyList(),
    val danger: Boolean = false,
    val dangerous: Boolean = danger,
    onSelect: (() -> Unit)? = null,
    onTrigger: (() -> Unit)? = null,
    action: (() -> Unit)? = null,
    children: List<MenuEntry> = emptyList(),
    disabledReason: String? = null,
    endLabel: String? = null,
    val iconColor: Color? = color,
    text: String = label,
    iconResource: String? = null,
    playable: Boolean = true,
    active: Boolean = false,
) : MenuEntry {
    val checked: Boolean = checked || active
    val label: String = text
    val icon: String? = iconResource ?: icon
    val onClick: () -> Unit = onTrigger ?: onSelect ?: action ?: onClick
    val enabled: Boolean = enabled && playable
    val shortcut: String? = endLabel ?: shortcut
    val description: String? = disabledReason?.takeUnless { this.enabled } ?: description
    val submenu: List<MenuEntry> = submenu + children

    /** An action given its icon before its handler, the handler last (a trailing lambda). */
    constructor(
        label: String,
        icon: String? = null,
        enabled: Boolean = true,
        destructive: Boolean = false,
        danger: Boolean = false,
        onClick: () -> Unit,
    ) : this(label, onClick, icon, enabled, destructive, danger = danger)
}
