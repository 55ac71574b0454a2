// Stand-in for Minecraft's chat message record (host class, not rebuilt): the message, split into
// the chat's lines when shown, with MixinGuiMessage's hook on the text the split is given, as the
// merged class runs it.
package net.minecraft.client

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.components.ComponentRenderUtils
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.FormattedText
import org.melmevik.polyplus.mixin.client.MixinGuiMessage

class GuiMessage(val content: Component) {
    /** The message's lines at [width] GUI pixels (intermediary method_75757). */
    fun splitLines(font: Font, width: Int): List<String> = method_75757(font, width)

    fun method_75757(font: Font, width: Int): List<String> =
        ComponentRenderUtils.method_1850(MixinHandlers.call(MixinGuiMessage(), "emojiLines", content) as FormattedText, width, font)
}
