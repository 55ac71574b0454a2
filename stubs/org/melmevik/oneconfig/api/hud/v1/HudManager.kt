// Stand-in for OneConfig's HUD manager (the maker's library, not served): registered HUDs are
// loaded, set up and updated every client tick at their own frequency, and those that show are drawn
// over the game's HUD (one HUD layer, down its top-left corner: no HUD is placed here), as OneConfig's hook into the HUD's draw
// does. There is no HUD editor, so isEditing stays false.
package org.melmevik.oneconfig.api.hud.v1

import androidx.compose.foundation.layout.Column
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.melmevik.compose.minecraft.hud.HudLayer
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeOptions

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

    private val layer by lazy {
        HudLayer("oneconfig_huds", OneConfigComposeOptions) {
            Column { for (hud in huds) if (hud.shouldShow()) hud.Content() }
        }.apply { acceptsInput = false }
    }

    /** Draws the HUDs that show over the game's HUD in [graphics]. */
    fun render(graphics: GuiGraphicsExtractor) {
        if (huds.any { it.shouldShow() }) layer.draw(graphics)
    }
}
