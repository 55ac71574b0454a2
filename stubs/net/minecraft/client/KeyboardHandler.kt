// Stand-in for Minecraft's keyboard handler (host class, not rebuilt): the clipboard, kept in memory
// (the stand-in window's clipboard is not the system's); each key event is posted to OneConfig as
// its input hook on this class does.
package net.minecraft.client

import org.melmevik.oneconfig.api.event.v1.EventManager
import org.melmevik.oneconfig.api.event.v1.events.KeyInputEvent

class KeyboardHandler {
    private var clipboard = ""

    fun setClipboard(text: String) {
        clipboard = text
    }

    /** A key event from the window (intermediary name of keyPress), posted as OneConfig's KeyInputEvent; the stand-in window hands keys to the screen itself. */
    fun method_1466(window: Long, action: Int, event: net.minecraft.client.input.KeyEvent) =
        EventManager.post(KeyInputEvent(event.key(), event.scancode(), action, event.modifiers()))

    /** A typed character from the window (intermediary name of charTyped); the stand-in window hands characters to the screen itself. */
    fun method_1457(window: Long, codepoint: Int, modifiers: Int) {}

    /** Intermediary name of [setClipboard]. */
    fun method_1455(text: String) = setClipboard(text)
}
