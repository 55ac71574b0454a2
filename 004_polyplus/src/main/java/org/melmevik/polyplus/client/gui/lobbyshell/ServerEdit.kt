package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.lobby.LobbyServerData

/** Server being edited (may be null), its saved [index] and its original [address]. */
class ServerEdit(val server: LobbyServerData?, val index: Int = -1) {
    /**
     * Read once at construction; null when no server is being edited.
     */
    val address: String? = server?.ip
}
