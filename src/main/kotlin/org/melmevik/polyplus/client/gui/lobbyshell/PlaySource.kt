package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.gui.replays.ReplayLibrary

/** where PLAY leads, with the lobby page for each. */
enum class PlaySource(val page: LobbyPage) {
    Singleplayer(LobbyPage.Singleplayer),
    Multiplayer(LobbyPage.Multiplayer),
    Replays(LobbyPage.Replays),
    ;

    /** whether the source is offered; replays only while the replay library is enabled. */
    val shown: Boolean get() = when (this) {
        // read on each access, so toggling the replay library applies at once.
        Replays -> ReplayLibrary.enabled
        else -> true
    }
}
