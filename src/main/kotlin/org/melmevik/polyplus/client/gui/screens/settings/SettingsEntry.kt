package org.melmevik.polyplus.client.gui.screens.settings

import net.minecraft.client.gui.screens.Screen

/**
 * One unit in the browser: a settings group a [SettingsEntryProvider] owns.
 *
 * The page drawn for an entry and its search items come from
 * [SettingsEntryProvider.Page] / [SettingsEntryProvider.search]; an entry
 * itself is only the rail row and which scope owns it.
 *
 * @param id stable identifier of the entry.
 * @param label the rail row label.
 * @param icon icon name, or a bundled svg path.
 * @param owner decides which scope includes the entry.
 * @param group the group the entry is listed under.
 * @param placement where the entry is placed.
 * @param external for an entry that cannot host its page in-place: called
 * with the currently open screen instead of opening a page.
 * @param category the settings category this entry edits, if any.
 * @param tabLabel an alternative label for the Minecraft tab's rail; without
 * it [label] is used.
 */
class SettingsEntry(
    val id: String,
    val label: String,
    val icon: String,
    val owner: SettingsOwner = SettingsOwner.minecraft,
    val group: SettingsGroup = SettingsGroup.Game,
    val placement: SettingsPlacement = SettingsPlacement.End,
    val external: ((Screen) -> Unit)? = null,
    internal val category: SettingsCategory? = null,
    val tabLabel: String? = null,
)
