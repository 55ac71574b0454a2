/*
 * Renders the multiplayer page's retry control: a large primary button reading "Try again" that,
 * on each click, reconnects PolyConnection and then refreshes all friends through
 * FriendsRepository.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.TextButton
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.social.FriendsRepository

@Composable
private fun LobbyMultiplayerRetry() {
    TextButton("Try again", "refresh", {
        PolyConnection.reconnect()
        FriendsRepository.refreshAll()
    }, style = ControlStyle.Primary, size = ControlSize.Large)
}
