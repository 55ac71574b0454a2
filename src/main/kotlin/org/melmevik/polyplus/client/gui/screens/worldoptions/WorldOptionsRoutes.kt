/*
 * Swaps the vanilla world options screen for this mod's page and returns a Routed result that
 * shows it, keeping the given origin for breadcrumbs.
 */
package org.melmevik.polyplus.client.gui.screens.worldoptions

import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.WorldOptionsScreen
import org.melmevik.polyplus.client.gui.screens.Routed
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.utils.ClientPlatform

object WorldOptionsRoutes {

    /** Null when [screen] is not the vanilla world options page. */
    fun route(screen: Screen, origin: ScreenShell?): Routed? {
        // This is an exact class match, so subclasses of WorldOptionsScreen are not routed.
        if (screen.javaClass != WorldOptionsScreen::class.java) return null
        // The current screen becomes the page's parent. When no snapshot can be taken, null is
        // returned, the same as for a screen that doesn't match.
        val shell = WorldOptions.create(ClientPlatform.currentScreen(), origin) ?: return null
        return Routed.show(shell)
    }
}
