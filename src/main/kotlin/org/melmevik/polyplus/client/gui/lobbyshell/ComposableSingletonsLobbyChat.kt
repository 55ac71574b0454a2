/*
 * Renders one player head for the client's own player, sized by BarHeadSize.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.polyplus.client.utils.ClientPlatform

// The local player's head, vertically centred in the bar.
@Composable
private fun LobbyChatHead() {
    // The shape is built from the same BarHeadSize, so its outline matches the head's drawn size.
    PlayerHead(
        playerUuid = ClientPlatform.localPlayerUuid(),
        size = BarHeadSize,
        modifier = Modifier.centerVerticallyExact(),
        shape = headShape(BarHeadSize),
    )
}
