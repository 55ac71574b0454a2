// Stand-in for Minecraft's chat component (host class, not rebuilt): plain text only.
package net.minecraft.network.chat

import net.minecraft.client.resources.language.I18n

class Component private constructor(val string: String) {
    override fun toString(): String = string

    companion object {
        @JvmStatic
        fun literal(text: String): Component = Component(text)

        /** The text of [key] in the selected language. */
        @JvmStatic
        fun translatable(key: String): Component = Component(I18n.get(key))
    }
}
