/*
 * Draws the lobby's Settings page: a full-size box with a scrim and a padded shell panel whose
 * back action returns the lobby to its Home page and whose content is the settings body.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyShell
import org.melmevik.polyplus.client.gui.lobbyshell.PageScrim
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellPanel
import org.melmevik.polyplus.client.utils.ClientPlatform

@Composable
fun SettingsLobbyPage(lobby: LobbyShell) {
    // Fills all available space, so the LobbyLayout padding alone decides where the panel sits.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Box stacks children in order, so the scrim is drawn beneath the panel.
        PageScrim()
        // The remembered lambda stays the same across recompositions and reads the current screen
        // on each call; its `!!` throws if no screen is open.
        ShellPanel(
            "Settings",
            { lobby.show(LobbyPage.Home) },
            ScreenShell.Lobby,
            Modifier
                .padding(
                    start = LobbyLayout.margin,
                    top = LobbyLayout.top,
                    end = LobbyLayout.margin,
                    bottom = LobbyLayout.pageBottom
                )
                .fillMaxSize(),
        ) {
            // The browser (the settings body over the current screen) is the panel's content.
            SettingsBody(remember { { ClientPlatform.currentScreen()!! } })
        }
    }
}
