/*
 * Stores one composable: a large primary "Try again" button that reconnects PolyConnection and
 * refreshes all friends data.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.social.FriendsRepository

internal object ComposableSingletonsLobbyMultiplayerPage {
    internal val `lambda$1113788308`: @Composable () -> Unit = {
        TextButton(
            "Try again",
            "refresh",
            remember {
                {
                    // Reconnect is called first and the friends refresh second, on each click.
                    PolyConnection.reconnect()
                    FriendsRepository.refreshAll()
                }
            },
            style = ControlStyle.Primary,
            size = ControlSize.Large,
        )
    }
}
