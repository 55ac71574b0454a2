// Stand-in for Minecraft's chat component (host class, not rebuilt): plain text only.
package net.minecraft.network.chat

class Component private constructor(private val text: String) {
    fun getString(): String = text

    override fun toString(): String = text

    companion object {
        @JvmStatic
        fun literal(text: String): Component = Component(text)
    }
}
