/*
 * Provides a shared column body that renders the settings body for the current screen.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.melmevik.polyplus.client.utils.ClientPlatform

object ComposableSingletonsSettingsLobbyPage {
    val `lambda-1`: @Composable ColumnScope.() -> Unit = {
        val settingsScreen = remember {
            { ClientPlatform.currentScreen() }
        }
        SettingsBody(settingsScreen)
    }
}
