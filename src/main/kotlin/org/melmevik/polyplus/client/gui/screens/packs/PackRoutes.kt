package org.melmevik.polyplus.client.gui.screens.packs

import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.packs.PackSelectionScreen

import org.melmevik.polyplus.client.gui.screens.Routed
import org.melmevik.polyplus.client.gui.screens.ScreenRouter
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Offers the shell in place of a pack selection screen that is about to be opened.
 */
internal object PackRoutes {
    private const val PACK_MANAGER_SCREEN = "dev.microcontrollers.packmanager.gui.FolderedPackSelectionScreen"

    fun route(screen: Screen, origin: ScreenShell?): Routed? {
        if (screen !is PackSelectionScreen) return null

        // Only the stock screen and the pack manager's foldered screen are taken over; other
        // subclasses are left alone.
        if (screen.javaClass != PackSelectionScreen::class.java &&
            screen.javaClass.name != PACK_MANAGER_SCREEN
        ) {
            return null
        }

        val current = ClientPlatform.currentScreen()
        // When the current screen is the remembered detour, it returns to the detour's origin and
        // spends the detour; otherwise the current screen is the parent.
        val parent = PackDetour.backFrom(current) ?: current
        // Tried in order: the given origin, then the parent's origin, then the fallback shell.
        val shell = origin ?: ScreenRouter.originOf(parent) ?: ScreenRouter.fallbackShell()

        return Routed.show(PackShellScreen(shell, parent, PackSession(screen)))
    }
}
