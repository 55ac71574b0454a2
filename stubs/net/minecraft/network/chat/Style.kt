// Stand-in for Minecraft's text style (host class, not rebuilt): what clicking the text does, its
// colour (none: the reader's own) and its bold, italic, underlined and struck-through flags.
package net.minecraft.network.chat

import net.minecraft.ChatFormatting

class Style(
    private val clickEvent: ClickEvent? = null,
    val color: TextColor? = null,
    val isBold: Boolean = false,
    val isItalic: Boolean = false,
    val isUnderlined: Boolean = false,
    val isStrikethrough: Boolean = false,
) {
    fun getClickEvent(): ClickEvent? = clickEvent

    /** Intermediary name of [getClickEvent]. */
    fun method_10970(): ClickEvent? = getClickEvent()

    /** This style in [format]'s colour. */
    fun withColor(format: ChatFormatting): Style =
        Style(clickEvent, TextColor(format.color), isBold, isItalic, isUnderlined, isStrikethrough)

    companion object {
        @JvmField val EMPTY = Style()
    }
}
