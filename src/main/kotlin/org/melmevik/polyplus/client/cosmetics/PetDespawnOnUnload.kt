/*
 * Calls PetManager.despawnAll on each world unload, alongside the trim countdown handler that
 * listens to the same event.
 */
package org.melmevik.polyplus.client.cosmetics

import org.melmevik.oneconfig.api.event.v1.events.WorldEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.pets.PetManager

/** Drop every spawned pet when the world goes away */
internal class PetDespawnOnUnload : EventHandler<WorldEvent.Unload>() {
    override fun getEventClass(): Class<WorldEvent.Unload> = WorldEvent.Unload::class.java

    override fun handle(event: WorldEvent.Unload): Boolean {
        PetManager.despawnAll()
        return false
    }
}
