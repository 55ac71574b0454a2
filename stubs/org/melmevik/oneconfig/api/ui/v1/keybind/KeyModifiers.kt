// Stand-in for OneConfig's modifier bits (the maker's library, not served): 1 shift, 2 control,
// 4 alt, 8 super, as GLFW numbers them; a modifier key's own bit from its GLFW key code.
package org.melmevik.oneconfig.api.ui.v1.keybind

object KeyModifiers {
    /** Whether [bit] is set in [mods]. */
    @JvmStatic
    fun has(mods: Byte, bit: Int): Boolean = mods.toInt() and bit == bit

    /** The bit of the modifier key [key] (left or right), 0 for any other key. */
    @JvmStatic
    fun of(key: Int): Byte = when (key) {
        340, 344 -> 1
        341, 345 -> 2
        342, 346 -> 4
        343, 347 -> 8
        else -> 0
    }.toByte()
}
