/*
 * The timer settled here lives on CosmeticSync, and it is the same one the trim tick handler ticks
 * every tick and also settles when the config preview closes.
 */
package org.melmevik.polyplus.client.cosmetics

import org.melmevik.oneconfig.api.event.v1.events.WorldEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler

/**
 * Settles the asset trim timer when the world unloads.
 *
 * @see org.melmevik.polyplus.client.cosmetics.CosmeticTrimTickHandler
 */
object CosmeticWorldUnloadHandler : EventHandler<WorldEvent.Unload>() {

    override fun handle(event: WorldEvent.Unload): Boolean {
        CosmeticSync.trimTimer.settle()
        return false
    }

    override fun getEventClass(): Class<WorldEvent.Unload> = WorldEvent.Unload::class.java

}
