/*
 * Listens for world unload and despawns every pet through PetManager, returning false from handle
 * each time.
 */
package org.melmevik.polyplus.client.cosmetics

import org.melmevik.oneconfig.api.event.v1.events.WorldEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.pets.PetManager

class WorldUnloadEventHandler : EventHandler<WorldEvent.Unload>() {
    override fun handle(event: WorldEvent.Unload): Boolean {
        PetManager.despawnAll()
        return false
    }

    override fun getEventClass() = WorldEvent.Unload::class.java
}
