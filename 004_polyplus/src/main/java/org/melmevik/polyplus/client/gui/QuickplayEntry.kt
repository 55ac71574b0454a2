/*
 * Represents an item that is either a server or a host world, both exposing a last-played time.
 */
package org.melmevik.polyplus.client.gui

import net.minecraft.unmapped.C_91543234
import org.melmevik.polyplus.client.host.HostWorldManager

private sealed interface QuickplayEntry {
    class Server(
        val data: C_91543234,
        override val lastPlayed: Long,
    ) : QuickplayEntry

    class World(
        val world: HostWorldManager.HostWorldEntry,
    ) : QuickplayEntry {
        /**
         * Read from the world entry on each access.
         */
        override val lastPlayed: Long
            get() = world.lastPlayed
    }

    val lastPlayed: Long
}
