// Stand-in for Minecraft's chat component (host class, not rebuilt): literal or translatable text,
// translated through the current Language when read, followed by its appended siblings, with its style.
package net.minecraft.network.chat

import net.minecraft.ChatFormatting
import net.minecraft.network.chat.contents.PlainTextContents
import net.minecraft.network.chat.contents.TranslatableContents

open class Component internal constructor(val contents: ComponentContents) : FormattedText {
    private val parts = ArrayList<Component>()
    internal var style = Style.EMPTY

    fun getStyle(): Style = style

    /** Intermediary names of [contents] and [getStyle]. */
    fun method_10851(): ComponentContents = contents
    fun method_10866(): Style = getStyle()

    /** The text in the selected language. */
    override val string: String get() = contents.resolve() + parts.joinToString("") { it.string }

    fun getSiblings(): List<Component> = parts

    /** [getSiblings] as Kotlin's property syntax reads it. */
    val siblings: List<Component> @JvmName("siblingsProperty") get() = parts

    open fun append(sibling: Component): Component = apply { parts.add(sibling) }

    override fun toString(): String = string

    /** The text laid out for drawing: each code point with its part's style, the siblings' after this one's. */
    fun getVisualOrderText(): net.minecraft.util.FormattedCharSequence = net.minecraft.util.FormattedCharSequence { sink ->
        var index = 0
        contents.resolve().codePoints().toArray().all { sink.accept(index++, style, it) } &&
            parts.all { part -> part.getVisualOrderText().accept { _, style, codePoint -> sink.accept(index++, style, codePoint) } }
    }

    /** Intermediary name of [getVisualOrderText]. */
    fun method_30937(): net.minecraft.util.FormattedCharSequence = getVisualOrderText()

    /** Hashed (1.8.9) name of the formatted text (the stand-in has no formatting codes). */
    fun m_30058393(): String = string

    /** Intermediary name of formatting this text: [format]'s colour from now on. */
    fun method_27692(format: ChatFormatting): Component = apply { style = style.withColor(format) }

    /** The same contents, without the siblings. */
    fun plainCopy(): MutableComponent = MutableComponent(contents)

    companion object {
        @JvmStatic
        fun literal(text: String): MutableComponent = MutableComponent(PlainTextContents(text))

        @JvmStatic
        fun empty(): MutableComponent = literal("")

        /** The text of [key] in the selected language, formatted with [args]; the key itself when it has none. */
        @JvmStatic
        fun translatable(key: String, vararg args: Any?): MutableComponent = MutableComponent(TranslatableContents(key, *args))

        /** Intermediary names of [literal] and [translatable]. */
        @JvmStatic
        fun method_43470(text: String): Component = literal(text)

        @JvmStatic
        fun method_43471(key: String): Component = translatable(key)

        @JvmStatic
        fun method_43469(key: String, vararg args: Any?): Component = translatable(key, *args)
    }
}
