/*
 * Describes one settings page: its id, label and icon, plus optional owner, group, placement,
 * callback, category and tab label, with defaults for each.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import net.minecraft.unmapped.C_85740840

class SettingsEntry(
    val id: String,
    val label: String,
    val icon: String,
    val owner: SettingsOwner = SettingsOwner.minecraft,
    val group: SettingsGroup = SettingsGroup.Game,
    val placement: SettingsPlacement = SettingsPlacement.End,
    val external: ((C_85740840) -> Unit)? = null,
    internal val category: SettingsCategory? = null,
    val tabLabel: String? = null,
)
