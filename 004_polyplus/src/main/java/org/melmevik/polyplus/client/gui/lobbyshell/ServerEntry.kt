package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.featured.FeaturedServer
import org.melmevik.polyplus.client.lobby.LobbyServerData

/**
 * A renderable server entry. [savedIndex] is the entry's index in the saved list (-1 if none);
 * [featured] is optional featured-server data.
 */
class ServerEntry(val data: LobbyServerData, val kind: ServerKind, val savedIndex: Int = -1, val featured: FeaturedServer? = null) {
    // identity, not address — entries with duplicate ips stay distinct
    val key get() = "$kind:${System.identityHashCode(data)}:${data.ip}"
}
