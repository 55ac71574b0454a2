// Stand-in for Minecraft's input key table (host class, not rebuilt): a key or mouse button by
// type and code, named as the game saves it in options.txt.
package com.mojang.blaze3d.platform

import net.minecraft.network.chat.Component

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
        }

        private fun suffix(value: Int): String = when {
            this == MOUSE -> when (value) {
                0 -> "left"
                1 -> "right"
                2 -> "middle"
                else -> (value + 1).toString()
            }
            value == -1 -> "unknown"
            value in 'A'.code..'Z'.code -> value.toChar().lowercase()
            else -> value.toChar().takeIf { value in '0'.code..'9'.code }?.toString() ?: value.toString()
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

    /** The key saved under [name], as options.txt names it. */
    @JvmStatic
    fun getKey(name: String): Key {
        for (type in listOf(Type.MOUSE, Type.KEYSYM, Type.SCANCODE)) {
            for (value in -1..400) {
                val key = type.getOrCreate(value)
                if (key.name == name) return key
            }
        }
        return UNKNOWN
    }
}
