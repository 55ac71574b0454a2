package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.Composable
import net.minecraft.client.gui.screens.Screen

/**
 * Supplies one or more settings entries. A mod can contribute a single entry owning one page, or an entry per
 * subcategory.
 */
interface SettingsEntryProvider {
    /**
     * Each returned entry is passed back to Page and search.
     */
    fun entries(): List<SettingsEntry>

    /** The page content for [entry]. */
    @Composable
    fun Page(entry: SettingsEntry, parent: () -> Screen)

    /** Lifecycle hooks called when the page of the given category is opened and closed. */
    fun opened(categoryId: String) {}
    /**
     * Both hooks default to doing nothing, so a provider overrides only the ones it needs.
     */
    fun closed(categoryId: String) {}

    /** Deep search items contributed by this entry. */
    fun search(entry: SettingsEntry, parent: () -> Screen): List<SettingsSearchItem> = emptyList()
}
