/*
 * Holds the multiplayer page's retry button: a full-width primary button that asks the Poly
 * connection to reconnect and then refreshes all friends data.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.social.FriendsRepository

/**
 * Retry button: calls [PolyConnection.reconnect] and refreshes the friends data.
 */
private val tryAgainButton: @Composable () -> Unit = {
    TextButton(
        text = "Try again",
        icon = themedIcon("refresh"),
        modifier = Modifier.height(38.dp),
        style = ButtonStyle.Primary,
        fullWidth = true,
        onClick = remember {
            {
                // The click lambda is remembered once, so the button gets the same instance on
                // every recomposition. reconnect is called before refreshAll.
                PolyConnection.reconnect()
                FriendsRepository.refreshAll()
            }
        }
    )
}
