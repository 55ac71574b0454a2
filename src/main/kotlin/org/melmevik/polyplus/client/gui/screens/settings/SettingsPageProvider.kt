package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.Composable

import net.minecraft.client.gui.screens.Screen

/**
 * One page of settings for a [SettingsCategory].
 */
interface SettingsPageProvider {
    /** Whether this provider files anything under [category]. */
    fun handles(category: SettingsCategory): Boolean

    /** Its page. */
    @Composable
    fun Page(category: SettingsCategory, parent: () -> Screen)

    /**
     * What its own settings contribute to the hub's search.
     *
     * The default is nothing.
     */
    fun search(category: SettingsCategory, parent: () -> Screen): List<SettingsSearchItem> = emptyList()
}
