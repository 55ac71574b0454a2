/*
 * Sets CosmeticSync's trim countdown to 20 on world unload; the tick maintenance handler counts
 * this down and trims assets when it reaches zero.
 */
package org.melmevik.polyplus.client.cosmetics

import org.melmevik.oneconfig.api.event.v1.events.WorldEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler

/** Start the trim countdown whenever the world unloads. */
internal class WorldUnloadTrimCountdown : EventHandler<WorldEvent.Unload>() {
    override fun getEventClass(): Class<WorldEvent.Unload> = WorldEvent.Unload::class.java

    override fun handle(event: WorldEvent.Unload): Boolean {
        // Overwrites any countdown already running.
        CosmeticSync.trimCountdown = 20
        return false
    }
}
