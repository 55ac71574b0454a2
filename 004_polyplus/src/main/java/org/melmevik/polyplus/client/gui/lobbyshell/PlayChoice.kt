package org.melmevik.polyplus.client.gui.lobbyshell

import java.nio.file.Path
import org.melmevik.polyplus.client.lobby.LobbyServerData

/**
 * what PLAY would start for a [PlaySource]: the server, world id or replay it points at.
 */
private class PlayChoice(
    val source: PlaySource,
    val server: LobbyServerData?,
    val worldId: String?,
    val replay: Path?,
)
