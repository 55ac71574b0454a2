// Stand-in for OneConfig's key code conversion (the maker's library, not served): a 1.8.9 key
// binding code (LWJGL 2 key numbers; mouse buttons stored as button - 100) as a GLFW key or
// mouse button.
package org.melmevik.oneconfig.internal.legacy

object KeyCodes {
    private const val LETTERS = "QWERTYUIOP....ASDFGHJKL.....ZXCVBNM"

    @JvmStatic
    fun fromLegacy(code: Int): InputConstants.Key {
        if (code < 0) return InputConstants.Key(InputConstants.Type.MOUSE, code + 100)
        val glfw = when (code) {
            in 2..10 -> '1'.code + code - 2
            11 -> '0'.code
            1 -> 256 // escape
            28 -> 257 // enter
            15 -> 258 // tab
            14 -> 259 // backspace
            57 -> 32 // space
            in 59..68 -> 290 + code - 59 // F1..F10
            87, 88 -> 300 + code - 87 // F11, F12
            42 -> 340; 29 -> 341; 56 -> 342 // left shift, control, alt
            54 -> 344; 157 -> 345; 184 -> 346 // right shift, control, alt
            200 -> 265; 208 -> 264; 203 -> 263; 205 -> 262 // up, down, left, right
            in 16..50 -> LETTERS[code - 16].takeIf { it != '.' }?.code ?: -1
            else -> -1
        }
        return InputConstants.Key(InputConstants.Type.KEYSYM, glfw)
    }
}
