package org.melmevik.polyplus.client.gui.lobbyshell

import net.minecraft.client.Minecraft

/** Stops the game through the given [Minecraft] instance. */
internal class LobbyChromeQuitButtonStop(private val mc: Minecraft) : Function0<Unit> {

    /**
     * Stops the game through the instance given at construction, not just this screen.
     */
    override fun invoke() {
        mc.stop()
    }
}
