/*
 * Holds one stored composable lambda that draws a WashImage chosen by the runtime type of the
 * shown item, with separate branches for servers, lobby worlds and replays.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import net.minecraft.client.multiplayer.ServerData
import org.melmevik.polyplus.compat.replay.ReplayEntry

object ComposableSingletonsLobbyPlayUnitKt {
    /**
     * A null item, or one of any other type, falls through to the else branch and draws WashImage
     * with null.
     */
    internal val lambda_585708127: @Composable (Any?) -> Unit = { shown ->
        when (shown) {
            is ServerData -> {
                ServerRevisions.of(shown)
                WashImage(rememberBackdrop(shown.iconBytes, fallbackArt(shown.ip)))
            }
            is LobbyWorld -> WashImage(rememberBackdrop(shown.icon, fallbackArt("")))
            is ReplayEntry -> WashImage(rememberReplayBackdrop(shown))
            else -> WashImage(null)
        }
    }
}
