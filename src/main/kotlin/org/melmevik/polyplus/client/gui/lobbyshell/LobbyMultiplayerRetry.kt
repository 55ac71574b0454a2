/*
 * Shows one large primary button that reconnects the socket connection and then refreshes friends
 * data when clicked.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.social.FriendsRepository

/** Retry button for the multiplayer page. */
@Composable
private fun LobbyMultiplayerRetry() {
    // Reconnect the socket, then refresh all friends data.
    val retry = remember {
        {
            // Runs first on each click; refreshAll is called only after this call returns.
            PolyConnection.reconnect()
            FriendsRepository.refreshAll()
        }
    }
    // onClick gets the remembered lambda, so the same function instance is passed on every
    // recomposition.
    TextButton(
        text = "Try again",
        icon = "refresh",
        onClick = retry,
        style = ControlStyle.Primary,
        size = ControlSize.Large,
    )
}
