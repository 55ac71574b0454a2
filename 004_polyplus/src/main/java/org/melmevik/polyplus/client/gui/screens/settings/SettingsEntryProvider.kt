/*
 * Contract for settings sources: only entries and Page must be written, while search, opened and
 * closed default to an empty list or doing nothing.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.Composable

import net.minecraft.unmapped.C_85740840

interface SettingsEntryProvider {
    fun entries(): List<SettingsEntry>

    fun search(entry: SettingsEntry, parent: () -> C_85740840): List<SettingsSearchItem> =
        emptyList()

    fun opened(categoryId: String) {}

    fun closed(categoryId: String) {}

    @Composable
    fun Page(entry: SettingsEntry, parent: () -> C_85740840)
}
