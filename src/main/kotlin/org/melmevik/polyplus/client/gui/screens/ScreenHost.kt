package org.melmevik.polyplus.client.gui.screens

import net.minecraft.client.gui.screens.Screen

/**
 * The Minecraft side of a built route: the shell it belongs to, backward
 * navigation through [back], and opening another screen through [open].
 */
interface ScreenHost {
    val shell: ScreenShell
    /**
     * Takes a nullable screen, the same shape Routed.show carries for a close.
     */
    open fun open(screen: Screen?)
    fun back()
}
