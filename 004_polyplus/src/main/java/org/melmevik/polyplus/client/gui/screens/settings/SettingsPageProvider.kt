package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.Composable
import net.minecraft.unmapped.C_85740840

/**
 * Draws a settings page for the categories it [handles].
 */
interface SettingsPageProvider {
    fun handles(category: SettingsCategory): Boolean
    /**
     * Parent is a function, so the screen is read when called, not when passed.
     */
    @Composable fun Page(category: SettingsCategory, parent: () -> C_85740840)
    /** Settings reachable from a pane this provider draws, as search rows. None by default. */
    fun search(category: SettingsCategory, parent: () -> C_85740840): List<SettingsSearchItem> = emptyList()
}
