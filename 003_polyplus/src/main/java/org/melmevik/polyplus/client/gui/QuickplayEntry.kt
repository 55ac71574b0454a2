/*
 * Models a quickplay item as a server or a host world, both exposing lastPlayed.
 */
package org.melmevik.polyplus.client.gui

import org.melmevik.polyplus.client.host.HostWorldManager
import net.minecraft.class_642

sealed interface QuickplayEntry {
    val lastPlayed: Long

    class Server(val data: class_642, override val lastPlayed: Long) : QuickplayEntry
    class World(val world: HostWorldManager.HostWorldEntry) : QuickplayEntry {
        /**
         * Read live from the world entry, not stored.
         */
        override val lastPlayed: Long get() = world.lastPlayed
    }
}
