// Stand-in for Minecraft's input key table (host class, not rebuilt): a key or mouse button by
// type and code, named as the game saves it in options.txt (a GLFW key by the game's name for it,
// which is also its translation key).
package com.mojang.blaze3d.platform

import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

object InputConstants {
    enum class Type(private val prefix: String) {
        KEYSYM("key.keyboard"),
        KEYBOARD("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        fun getOrCreate(value: Int): Key = Key("$prefix.${suffix(value)}", this, value)

        companion object {
            /** Intermediary name of [MOUSE] (reached as `class_3675.class_307.field_1672`). */
            val field_1672: Type get() = MOUSE

            /** The game's names of the GLFW keys other than letters and digits. */
            private val KEY_NAMES: Map<Int, String> = buildMap {
                for (n in 1..25) put(GLFW.GLFW_KEY_F1 + n - 1, "f$n")
                for (n in 0..9) put(GLFW.GLFW_KEY_KP_0 + n, "keypad.$n")
                put(GLFW.GLFW_KEY_SPACE, "space"); put(GLFW.GLFW_KEY_APOSTROPHE, "apostrophe"); put(GLFW.GLFW_KEY_COMMA, "comma")
                put(GLFW.GLFW_KEY_MINUS, "minus"); put(GLFW.GLFW_KEY_PERIOD, "period"); put(GLFW.GLFW_KEY_SLASH, "slash")
                put(GLFW.GLFW_KEY_SEMICOLON, "semicolon"); put(GLFW.GLFW_KEY_EQUAL, "equal"); put(GLFW.GLFW_KEY_LEFT_BRACKET, "left.bracket")
                put(GLFW.GLFW_KEY_BACKSLASH, "backslash"); put(GLFW.GLFW_KEY_RIGHT_BRACKET, "right.bracket"); put(GLFW.GLFW_KEY_GRAVE_ACCENT, "grave.accent")
                put(GLFW.GLFW_KEY_WORLD_1, "world.1"); put(GLFW.GLFW_KEY_WORLD_2, "world.2"); put(GLFW.GLFW_KEY_ESCAPE, "escape")
                put(GLFW.GLFW_KEY_ENTER, "enter"); put(GLFW.GLFW_KEY_TAB, "tab"); put(GLFW.GLFW_KEY_BACKSPACE, "backspace")
                put(GLFW.GLFW_KEY_INSERT, "insert"); put(GLFW.GLFW_KEY_DELETE, "delete"); put(GLFW.GLFW_KEY_RIGHT, "right")
                put(GLFW.GLFW_KEY_LEFT, "left"); put(GLFW.GLFW_KEY_DOWN, "down"); put(GLFW.GLFW_KEY_UP, "up")
                put(GLFW.GLFW_KEY_PAGE_UP, "page.up"); put(GLFW.GLFW_KEY_PAGE_DOWN, "page.down"); put(GLFW.GLFW_KEY_HOME, "home")
                put(GLFW.GLFW_KEY_END, "end"); put(GLFW.GLFW_KEY_CAPS_LOCK, "caps.lock"); put(GLFW.GLFW_KEY_SCROLL_LOCK, "scroll.lock")
                put(GLFW.GLFW_KEY_NUM_LOCK, "num.lock"); put(GLFW.GLFW_KEY_PRINT_SCREEN, "print.screen"); put(GLFW.GLFW_KEY_PAUSE, "pause")
                put(GLFW.GLFW_KEY_KP_DECIMAL, "keypad.decimal"); put(GLFW.GLFW_KEY_KP_DIVIDE, "keypad.divide")
                put(GLFW.GLFW_KEY_KP_MULTIPLY, "keypad.multiply"); put(GLFW.GLFW_KEY_KP_SUBTRACT, "keypad.subtract")
                put(GLFW.GLFW_KEY_KP_ADD, "keypad.add"); put(GLFW.GLFW_KEY_KP_ENTER, "keypad.enter"); put(GLFW.GLFW_KEY_KP_EQUAL, "keypad.equal")
                put(GLFW.GLFW_KEY_LEFT_SHIFT, "left.shift"); put(GLFW.GLFW_KEY_LEFT_CONTROL, "left.control"); put(GLFW.GLFW_KEY_LEFT_ALT, "left.alt")
                put(GLFW.GLFW_KEY_LEFT_SUPER, "left.win"); put(GLFW.GLFW_KEY_RIGHT_SHIFT, "right.shift"); put(GLFW.GLFW_KEY_RIGHT_CONTROL, "right.control")
                put(GLFW.GLFW_KEY_RIGHT_ALT, "right.alt"); put(GLFW.GLFW_KEY_RIGHT_SUPER, "right.win"); put(GLFW.GLFW_KEY_MENU, "menu")
            }
        }

        private fun suffix(value: Int): String = when {
            this == MOUSE -> when (value) {
                0 -> "left"
                1 -> "right"
                2 -> "middle"
                else -> (value + 1).toString()
            }
            value == -1 -> "unknown"
            this == SCANCODE -> value.toString()
            value in 'A'.code..'Z'.code -> value.toChar().lowercase()
            value in '0'.code..'9'.code -> value.toChar().toString()
            else -> KEY_NAMES[value] ?: value.toString()
        }
    }

    class Key(val name: String, val type: Type, val value: Int) {
        val displayName: Component get() = Component.translatable(name)

        override fun toString(): String = name

        /** Intermediary names of [type] and [value]. */
        fun method_1442(): Type = type
        fun method_1444(): Int = value
    }

    /** Intermediary names of [Type] (as `class_3675.class_307`) and of [getKey] by name. */
    val class_307: Type.Companion get() = Type

    @JvmStatic
    fun method_15981(name: String): Key = getKey(name)

    @JvmField
    val UNKNOWN: Key = Type.KEYSYM.getOrCreate(-1)

    /** The key a key event is about. */
    @JvmStatic
    fun getKey(event: net.minecraft.client.input.KeyEvent): Key = Type.KEYSYM.getOrCreate(event.key())

    /** The key saved under [name], as options.txt names it; a name the game gives no key throws, as the game's lookup does. */
    @JvmStatic
    fun getKey(name: String): Key {
        for (type in listOf(Type.MOUSE, Type.KEYSYM, Type.SCANCODE)) {
            for (value in -1..400) {
                val key = type.getOrCreate(value)
                if (key.name == name) return key
            }
        }
        throw IllegalArgumentException("Unknown key name: $name")
    }
}
