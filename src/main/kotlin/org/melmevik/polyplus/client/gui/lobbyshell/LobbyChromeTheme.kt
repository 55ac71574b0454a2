package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import org.melmevik.oneconfig.api.ui.v1.components.NotificationsCenterPanel

/** The notifications panel, drawn in the user's lobby theme. */
@Composable
private fun LobbyChromeTheme(content: () -> Unit) {
    // Called with no arguments, so the panel relies on LobbyUserTheme and its own defaults.
    LobbyUserTheme { NotificationsCenterPanel() }
}
