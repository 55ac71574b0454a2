// Stand-in for Minecraft's text colour (host class, not rebuilt): an RGB value.
package net.minecraft.network.chat

class TextColor(val value: Int) {
    /** Intermediary name of [value]'s getter. */
    fun method_27716(): Int = value
}
