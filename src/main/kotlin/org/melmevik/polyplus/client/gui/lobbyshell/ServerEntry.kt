package org.melmevik.polyplus.client.gui.lobbyshell

import net.minecraft.client.multiplayer.ServerData
import org.melmevik.polyplus.client.featured.FeaturedServer

/**
 * One row in the server list, tagged with the [kind] of server it shows.
 */
class ServerEntry(
    val data: ServerData,
    val kind: ServerKind,
    /** The index in the saved server list, else -1. */
    val savedIndex: Int = -1,
    /** The featured server record, else null. */
    val featured: FeaturedServer? = null,
) {
    // Append the identity hash so two servers sharing an ip cannot collide.
    val key: String get() = "$kind:${System.identityHashCode(data)}:${data.ip}"
}
