/*
 * Decides whether an exact RealmsMainScreen is wrapped in a RealmsShellScreen, and reuses the
 * stored wrapper when the same vanilla instance comes back.
 */
package org.melmevik.polyplus.client.gui.screens.realms

import com.mojang.realmsclient.RealmsMainScreen
import net.minecraft.client.gui.screens.Screen
import org.melmevik.polyplus.client.gui.screens.Routed
import org.melmevik.polyplus.client.gui.screens.ScreenRouter
import org.melmevik.polyplus.client.gui.screens.ScreenShell

internal object RealmsRoutes {
    /**
     * Only the latest wrapper is kept; each new wrap replaces it.
     */
    private var wrapped: RealmsShellScreen? = null

    fun wrapperOf(screen: Screen): Routed? =
        wrapped?.takeIf { it.vanilla === screen }?.let { Routed.show(it) }

    fun route(screen: Screen, origin: ScreenShell?): Routed? {
        // This is an exact class match, so subclasses are never wrapped.
        if (screen.javaClass != RealmsMainScreen::class.java) return null
        wrapperOf(screen)?.let { return it }
        val shell = origin ?: ScreenRouter.fallbackShell()
        // The in-game shell leaves the vanilla screen unwrapped.
        if (shell == ScreenShell.InGame) return null
        return Routed.show(RealmsShellScreen(shell, screen as RealmsMainScreen).also { wrapped = it })
    }
}
