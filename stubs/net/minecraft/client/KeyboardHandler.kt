// Stand-in for Minecraft's keyboard handler (host class, not rebuilt): the clipboard, kept in memory
// (the stand-in window's clipboard is not the system's); each key event from the window is posted to
// OneConfig as its input hook on this class does, then a press goes to the open screen, or with none,
// Escape pauses the game.
package net.minecraft.client

import org.melmevik.oneconfig.api.event.v1.EventManager
import org.melmevik.oneconfig.api.event.v1.events.KeyInputEvent

class KeyboardHandler {
    private companion object {
        const val GLFW_RELEASE = 0
    }

    private var clipboard = ""

    fun setClipboard(text: String) {
        clipboard = text
    }

    /** A key event from the window; true when the screen or the game used it (the window's content gets the rest). */
    fun keyPress(window: Long, action: Int, event: net.minecraft.client.input.KeyEvent): Boolean {
        EventManager.post(KeyInputEvent(event.key(), event.scancode(), action, event.modifiers()))
        if (action == GLFW_RELEASE) return false
        val minecraft = Minecraft.getInstance()
        val screen = minecraft.screen ?: return event.isEscape.also { if (it) minecraft.pauseGame(false) }
        return screen.keyPressed(event)
    }

    /** Intermediary name of [keyPress]. */
    fun method_1466(window: Long, action: Int, event: net.minecraft.client.input.KeyEvent) = keyPress(window, action, event)

    /** A typed character from the window (intermediary name of charTyped); the stand-in window hands characters to the screen itself. */
    fun method_1457(window: Long, codepoint: Int, modifiers: Int) {}

    /** Intermediary name of [setClipboard]. */
    fun method_1455(text: String) = setClipboard(text)
}
