// Stand-in for Minecraft's text style (host class, not rebuilt): what clicking the text does, its
// colour (none: the reader's own), its bold, italic, underlined and struck-through flags and its font
// (none: the default one).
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

    /** This style in the colour [color] (null: the reader's own), or in RGB [rgb]. */
    fun withColor(color: TextColor?): Style = Style(clickEvent, color, isBold, isItalic, isUnderlined, isStrikethrough, font)
    fun withColor(rgb: Int): Style = withColor(TextColor(rgb))

    /** This style drawn in [font] (null: the default font). */
    fun withFont(font: net.minecraft.resources.Identifier?): Style = Style(clickEvent, color, isBold, isItalic, isUnderlined, isStrikethrough, font)

    /** Intermediary names of the font's getter (the default one when none is set), the colour's and the two withColor forms. */
    fun method_27708(): net.minecraft.resources.Identifier = font ?: DEFAULT_FONT
    fun method_10973(): TextColor? = color
    fun method_27703(color: TextColor?): Style = withColor(color)
    fun method_36139(rgb: Int): Style = withColor(rgb)

    companion object {
        @JvmField val EMPTY = Style()

        @JvmField val DEFAULT_FONT: net.minecraft.resources.Identifier = net.minecraft.resources.Identifier.withDefaultNamespace("default")

        /** Intermediary names of [EMPTY] and [DEFAULT_FONT]. */
        val field_24360: Style get() = EMPTY
        val field_24359: net.minecraft.resources.Identifier get() = DEFAULT_FONT
    }
}
