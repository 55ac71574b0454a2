package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.lobby.LobbyServerData
import org.melmevik.polyplus.compat.replay.ReplayEntry

/** Backdrop art for the shown server, world or replay; anything else gets no image. */
@Composable
private fun LobbyPlayUnitBackdrop(shown: Any?) {
    // Replays use their own backdrop helper that takes the whole entry rather than icon bytes.
    WashImage(
        when (shown) {
            is LobbyServerData -> {
                // Looked up for the server; the returned value is not used here.
                ServerRevisions.of(shown)
                // Fallback art is derived from the server's ip, while worlds below pass an empty
                // string.
                val art = rememberBackdrop(
                    shown.iconBytes,
                    fallbackArt(shown.ip),
                )
                art
            }
            is LobbyWorld -> rememberBackdrop(shown.icon, fallbackArt(""))
            is ReplayEntry -> rememberReplayBackdrop(shown)
            else -> null
        },
    )
}
