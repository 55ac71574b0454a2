package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import org.melmevik.oneconfig.internal.ui.components.NotificationsCenter

/** The OneConfig notification center. */
private val chromeNotifications: @Composable () -> Unit = {
    NotificationsCenter()
}

/** Shows the notification center inside the user's theme; the callback is ignored. */
private val chromeUserTheme: @Composable (() -> Unit) -> Unit =
    { LobbyUserTheme(content = chromeNotifications) }
