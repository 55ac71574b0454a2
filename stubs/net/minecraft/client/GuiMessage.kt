// Stand-in for Minecraft's chat message record (host class, not rebuilt): the message, split into
// the chat's lines when shown.
package net.minecraft.client

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.components.ComponentRenderUtils
import net.minecraft.network.chat.Component

class GuiMessage(val content: Component) {
    /** The message's lines at [width] GUI pixels (intermediary method_75757). */
    fun splitLines(font: Font, width: Int): List<String> = method_75757(font, width)

    fun method_75757(font: Font, width: Int): List<String> = ComponentRenderUtils.method_1850(content, width, font)
}
