package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.gui.replays.ReplayLibrary

/** The pages PLAY can launch from, each tied to its [LobbyPage]. */
enum class PlaySource(val page: LobbyPage) {
    /**
     * Declaration order fixes ordinal and entries order, so reordering changes both.
     */
    Singleplayer(LobbyPage.Singleplayer),
    Multiplayer(LobbyPage.Multiplayer),
    Replays(LobbyPage.Replays),
    ;

    /** Whether this source is shown. Replays is shown only while [ReplayLibrary] is
     * enabled; the other sources are always shown. */
    val shown: Boolean get() = this != Replays || ReplayLibrary.enabled
}
