// Stand-in for Minecraft's widget tooltip (host class, not rebuilt): its text.
package net.minecraft.client.gui.components

import net.minecraft.network.chat.Component

class Tooltip private constructor(val message: Component) {
    companion object {
        @JvmStatic
        fun create(message: Component): Tooltip = Tooltip(message)
    }
}
