// Stand-in for Minecraft's text style (host class, not rebuilt): what clicking the text does, its
// colour (none: the reader's own), its bold, italic, underlined and struck-through flags and its font.
package net.minecraft.network.chat

import net.minecraft.ChatFormatting

class Style(
    private val clickEvent: ClickEvent? = null,
    val color: TextColor? = null,
    val isBold: Boolean = false,
    val isItalic: Boolean = false,
    val isUnderlined: Boolean = false,
    val isStrikethrough: Boolean = false,
    val font: net.minecraft.resources.Identifier? = null,
) {
    fun getClickEvent(): ClickEvent? = clickEvent

    /** Intermediary name of [getClickEvent]. */
    fun method_10970(): ClickEvent? = getClickEvent()

    /** This style in [format]'s colour. */
    fun withColor(format: ChatFormatting): Style =
        Style(clickEvent, TextColor(format.color), isBold, isItalic, isUnderlined, isStrikethrough, font)

    /** This style drawn in [font] (null: the default font); intermediary name of [font]'s getter. */
    fun withFont(font: net.minecraft.resources.Identifier?): Style = Style(clickEvent, color, isBold, isItalic, isUnderlined, isStrikethrough, font)
    fun method_27708(): net.minecraft.resources.Identifier? = font

    companion object {
        @JvmField val EMPTY = Style()
    }
}
