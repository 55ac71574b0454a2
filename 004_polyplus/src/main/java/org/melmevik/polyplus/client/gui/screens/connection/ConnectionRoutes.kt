package org.melmevik.polyplus.client.gui.screens.connection

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_19869088
import net.minecraft.unmapped.C_43496149
import net.minecraft.unmapped.C_85740840

import org.melmevik.polyplus.client.gui.screens.Routed
import org.melmevik.polyplus.client.gui.screens.ScreenRouter
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.network.p2p.P2PConnectionContext
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Shell routing for vanilla connection screens. */
object ConnectionRoutes {
    /**
     * Routes vanilla's connect and disconnected screens to their shell
     * versions. Null leaves the screen to vanilla.
     */
    fun route(screen: C_85740840, origin: ScreenShell?): Routed? {
        val type = screen.javaClass
        // Exact class match: subclasses of these vanilla screens are left to vanilla.
        if (type != C_43496149::class.java && type != C_19869088::class.java) return null
        val shell = ScreenRouter.contextShell()
        // Off the main thread, this call shows nothing and returns consumed; the screen is set
        // again on the main thread.
        if (!Minecraft.m_20213497().m_33616981()) {
            // Set the vanilla screen again on the main thread instead.
            ClientPlatform.runOnMain { ClientPlatform.setScreen(screen) }
            return Routed.consumed
        }
        val custom: C_85740840? = when (type) {
            C_43496149::class.java ->
                // A pending P2P join keeps the vanilla screen.
                if (P2PConnectionContext.hasPendingJoin()) null
                else ConnectingScreen(shell, screen as C_43496149)

            C_19869088::class.java ->
                DisconnectedShellScreen(shell, screen as C_19869088)

            else -> null
        }
        // No shell screen, as with a pending P2P join, returns null and leaves the screen to
        // vanilla.
        return custom?.let { Routed.show(it) }
    }

    /** Whether [screen] is one of the shell connection screens. */
    fun isConnectionScreen(screen: C_85740840?): Boolean =
        screen is ConnectingScreen || screen is DisconnectedShellScreen
}
