/*
 * Holds one stored composable lambda that draws a large primary "Try again" text button, whose
 * click calls PolyConnection.reconnect and then FriendsRepository.refreshAll.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.social.FriendsRepository

object ComposableSingletonsLobbyMultiplayerPageKt {
    internal val lambda_1113788308: @Composable () -> Unit = {
        TextButton(
            "Try again",
            "refresh",
            {
                // Both calls run in this order on each click, so the refresh is only issued after
                // reconnect has returned.
                PolyConnection.reconnect()
                FriendsRepository.refreshAll()
            },
            style = ControlStyle.Primary,
            size = ControlSize.Large,
        )
    }
}
