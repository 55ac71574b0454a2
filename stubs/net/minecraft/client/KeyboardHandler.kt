// Stand-in for Minecraft's keyboard handler (host class, not rebuilt): the clipboard, kept in memory
// (the stand-in window's clipboard is not the system's).
package net.minecraft.client

class KeyboardHandler {
    private var clipboard = ""

    fun setClipboard(text: String) {
        clipboard = text
    }

    /** A key event from the window (intermediary name of keyPress); the stand-in window hands keys to the screen itself. */
    fun method_1466(window: Long, action: Int, event: net.minecraft.client.input.KeyEvent) {}

    /** Intermediary name of [setClipboard]. */
    fun method_1455(text: String) = setClipboard(text)
}
