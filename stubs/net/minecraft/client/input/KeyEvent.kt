// Stand-in for Minecraft's key event (host class, not rebuilt): the GLFW key, scancode and
// modifier bits of one key press or release.
package net.minecraft.client.input

import org.lwjgl.glfw.GLFW

data class KeyEvent(private val key: Int, private val scancode: Int, private val modifiers: Int) : InputWithModifiers {
    fun key(): Int = key

    /** Intermediary name of [key]. */
    fun comp_4795(): Int = key

    fun scancode(): Int = scancode

    override fun modifiers(): Int = modifiers

    val isEscape: Boolean get() = key == GLFW.GLFW_KEY_ESCAPE
}
