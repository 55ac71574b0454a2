package org.melmevik.polyplus.client.gui

import net.minecraft.client.multiplayer.ServerData
import org.melmevik.polyplus.client.host.HostWorldManager

/** A Quickplay row: a recent server or a local world. */
sealed interface QuickplayEntry {
    /** Recency stamp for sorting the rows. */
    val lastPlayed: Long

    /**
     * The server row stores its recency stamp as given.
     */
    class Server(val data: ServerData, override val lastPlayed: Long) : QuickplayEntry
    class World(val world: HostWorldManager.HostWorldEntry) : QuickplayEntry {
        /**
         * Read from the world entry on every access, not copied when the row is built.
         */
        override val lastPlayed: Long get() = world.lastPlayed
    }
}
