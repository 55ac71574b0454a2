/*
 * Provides the lobby chrome's notifications center.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import org.melmevik.oneconfig.api.ui.v1.components.NotificationsCenterPanel

@Composable
private fun LobbyChromeNotificationsCenter() {
    NotificationsCenterPanel()
}

@Composable
internal fun LobbyChromeUserTheme(it: () -> Unit) {
    // The lobby user theme always wraps the notifications center panel here.
    LobbyUserTheme { LobbyChromeNotificationsCenter() }
}
