package org.melmevik.polyplus.client.gui.screens.connection

import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.gui.screens.DisconnectedScreen
import net.minecraft.client.gui.screens.GenericMessageScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.contents.TranslatableContents

import org.melmevik.polyplus.client.gui.screens.Routed
import org.melmevik.polyplus.client.gui.screens.ScreenRouter
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.network.p2p.P2PConnectionContext

/** Routes the vanilla connection screens to PolyPlus's own connection screens. */
object ConnectionRoutes {

    /** Whether [screen] is one of PolyPlus's own connection screens. */
    fun isConnectionScreen(screen: Screen?): Boolean =
        screen is ConnectingScreen || screen is StatusMessageScreen || screen is DisconnectedShellScreen

    /**
     * Returns null when the vanilla screen should stay as it is.
     */
    fun route(screen: Screen, origin: ScreenShell?): Routed? {
        val shell = ScreenRouter.contextShell()
        // This compares exact classes, so subclasses of these vanilla screens fall through to else
        // and are not replaced.
        val custom: Screen? = when (screen.javaClass) {
            // A pending P2P join keeps the vanilla connect screen.
            ConnectScreen::class.java -> if (P2PConnectionContext.hasPendingJoin()) null else
                ConnectingScreen(shell, screen as ConnectScreen)
            DisconnectedScreen::class.java -> DisconnectedShellScreen(shell, screen as DisconnectedScreen)
            // The startup loading message is never replaced.
            GenericMessageScreen::class.java -> if (startupMessage(screen)) {
                null
            } else {
                StatusMessageScreen(shell, screen as GenericMessageScreen)
            }
            else -> null
        }
        // A null custom screen gives a null result, which leaves the vanilla screen showing.
        return custom?.let { Routed.show(it) }
    }

    /** Whether [screen] is the startup loading message, which stays vanilla. */
    private fun startupMessage(screen: Screen): Boolean =
        (screen.title.contents as? TranslatableContents)?.key == "gui.loadingMinecraft"
}
