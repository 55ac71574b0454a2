package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.Composable
import net.minecraft.client.gui.screens.Screen

/**
 * Something that contributes settings entries to the settings browser.
 *
 * A provider owns a group of entries and the page drawn for whichever of them
 * is shown.
 */
interface SettingsEntryProvider {
    /** The entries this provider owns, in rail order. */
    fun entries(): List<SettingsEntry>

    /**
     * One owned entry's content area. [parent] supplies the screen to
     * return to.
     */
    @Composable
    fun Page(entry: SettingsEntry, parent: () -> Screen)

    /** Called when an owned entry is shown; does nothing by default. */
    fun opened(categoryId: String) {}

    /** Called when an owned entry is closed; does nothing by default. */
    fun closed(categoryId: String) {}

    /**
     * This provider's searchable controls for [entry]; none by default.
     */
    fun search(entry: SettingsEntry, parent: () -> Screen): List<SettingsSearchItem> = emptyList()
}
