// Stand-in for OneConfig's modifier bits (the maker's library, not served): 1 shift, 2 control,
// 4 alt, 8 super, as GLFW numbers them; a modifier key's own bit from its GLFW key code.
package org.melmevik.oneconfig.api.ui.v1.keybind

import org.lwjgl.glfw.GLFW

object KeyModifiers {
    /** Whether [bit] is set in [mods]. */
    @JvmStatic
    fun has(mods: Byte, bit: Int): Boolean = mods.toInt() and bit == bit

    /** The bit of the modifier key [key] (left or right), 0 for any other key. */
    @JvmStatic
    fun of(key: Int): Byte = when (key) {
        GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> GLFW.GLFW_MOD_SHIFT
        GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL -> GLFW.GLFW_MOD_CONTROL
        GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT -> GLFW.GLFW_MOD_ALT
        GLFW.GLFW_KEY_LEFT_SUPER, GLFW.GLFW_KEY_RIGHT_SUPER -> GLFW.GLFW_MOD_SUPER
        else -> 0
    }.toByte()
}
