// Stand-in for Minecraft's text wrapping helper (host class, not rebuilt): splits text into lines
// no wider than the width, breaking after a space where it can.
package net.minecraft.client.gui.components

import net.minecraft.client.gui.Font
import net.minecraft.network.chat.FormattedText

object ComponentRenderUtils {
    @JvmStatic
    fun wrapComponents(text: FormattedText, width: Int, font: Font): List<String> {
        val lines = ArrayList<String>()
        var rest = text.string
        while (font.width(rest) > width && rest.length > 1) {
            var end = rest.length
            while (end > 1 && font.width(rest.substring(0, end)) > width) end--
            val space = rest.lastIndexOf(' ', end - 1)
            if (space > 0) end = space + 1
            lines += rest.substring(0, end).trimEnd()
            rest = rest.substring(end)
        }
        lines += rest
        return lines
    }

    /** 1.8.9's splitText (hashed name): the lines of [text] at [width]; the stand-in keeps no styles to trim or force. */
    @JvmStatic
    fun m_07783905(text: FormattedText, width: Int, font: Font, trimSpaces: Boolean, forceColor: Boolean): List<String> =
        wrapComponents(text, width, font)

    /** Intermediary name of [wrapComponents]. */
    @JvmStatic
    fun method_1850(text: FormattedText, width: Int, font: Font): List<String> = wrapComponents(text, width, font)
}
