package org.melmevik.polyplus.client.gui.screens.world

import org.lwjgl.glfw.GLFW
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen

/**
 * Shell screen for the world screens: Escape goes back instead of closing.
 */
abstract class WorldShellScreen(shell: ScreenShell) : ShellScreen(shell, null) {

    override val closeOnEscape: Boolean
        get() = false

    /**
     * Escape calls back() and reports the key as handled; every other key goes to the shell's
     * default handling.
     */
    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean = when (key) {
        GLFW.GLFW_KEY_ESCAPE -> {
            back()
            true
        }

        else -> super.handleKeyPressed(key, modifiers)
    }
}
