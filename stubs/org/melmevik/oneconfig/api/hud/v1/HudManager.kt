// Stand-in for OneConfig's HUD manager (the maker's library, not served): registered HUDs are
// loaded, set up and updated every client tick at their own frequency. The stand-in host has no GL
// frame to draw HUDs into and no HUD editor, so nothing is drawn and isEditing stays false.
package org.melmevik.oneconfig.api.hud.v1

import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.TickEvent

object HudManager {
    internal val huds = mutableListOf<Hud>()
    private val updatedAt = HashMap<Hud, Long>()

    /** Whether the HUD editor is open. */
    var isEditing = false
        internal set

    private val ticking by lazy {
        eventHandler { _: TickEvent.End ->
            val now = System.nanoTime()
            for (hud in huds) if (now - (updatedAt[hud] ?: Long.MIN_VALUE / 2) >= hud.updateFrequency()) {
                updatedAt[hud] = now
                hud.update()
            }
        }.register()
    }

    /** Adds [hud] as the player's HUD of mod [modId] (icon [iconPath] in the editor), with its saved options. */
    fun register(hud: Hud, modId: String, iconPath: String) {
        ticking
        hud.isReal = true
        hud.preload()
        hud.setup()
        huds += hud
    }
}
