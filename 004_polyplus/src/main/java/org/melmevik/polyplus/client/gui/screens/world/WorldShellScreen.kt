/*
 * Base for shell screens that turns key code 41 into a back() call and consumes it, passing other
 * keys to ShellScreen.
 */
package org.melmevik.polyplus.client.gui.screens.world

import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen

abstract class WorldShellScreen(shell: ScreenShell) : ShellScreen(shell, null) {
    open val closeOnEscape: Boolean get() = false

    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        if (key != 41) return super.handleKeyPressed(key, modifiers)
        back()
        return true
    }
}
