/*
 * Draws the local player's head at the bar head size, centred vertically, with a head shape built
 * for that same size.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.polyplus.client.utils.ClientPlatform

@Composable
private fun LobbyChatHead() {
    // The local player's own skin.
    PlayerHead(
        ClientPlatform.localPlayerUuid(),
        BarHeadSize,
        modifier = Modifier.centerVerticallyExact(),
        headShape = headShape(BarHeadSize),
    )
}
