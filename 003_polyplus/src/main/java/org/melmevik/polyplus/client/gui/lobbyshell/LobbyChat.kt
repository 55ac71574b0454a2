package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.polyplus.client.utils.ClientPlatform

// Local player's head shown in the chat bar
private val chatAvatar: @Composable () -> Unit = {
    PlayerHead(
        ClientPlatform.localPlayerUuid(),
        size = BarHeadSize,
        modifier = Modifier.centerVerticallyExact(),
        shape = headShape(BarHeadSize)
    )
}
