/*
 * Defines a large primary button whose click first asks the websocket connection to reconnect and
 * then refreshes all friend data.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.TextButton
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.social.FriendsRepository

/**
 * Private, so only this file's composables can place it.
 */
@Composable
private fun RetryButton() = TextButton(
    "Try again",
    "refresh",
    onClick = {
        PolyConnection.reconnect()
        FriendsRepository.refreshAll()
    },
    style = ControlStyle.Primary,
    size = ControlSize.Large,
)
