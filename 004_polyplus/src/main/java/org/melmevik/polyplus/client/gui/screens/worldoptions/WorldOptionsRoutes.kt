package org.melmevik.polyplus.client.gui.screens.worldoptions

import net.minecraft.unmapped.C_85740840

import org.melmevik.polyplus.client.gui.screens.Routed
import org.melmevik.polyplus.client.gui.screens.ScreenShell

/** No screen is currently routed into the world options panel. */
object WorldOptionsRoutes {
    /**
     * Both arguments are ignored, so callers get null for every screen.
     */
    fun route(screen: C_85740840, origin: ScreenShell?): Routed? {
        return null
    }
}
