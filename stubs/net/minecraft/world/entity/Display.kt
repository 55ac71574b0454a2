// Stand-in for Minecraft's display entities (host class, not rebuilt): a block, item or text shown in the world.
// A text display lays its text out in lines no wider than its line width, aligned by its flags.
package net.minecraft.world.entity

import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence

abstract class Display(type: EntityType<*>) : Entity(type) {
    /** A value that eases between two ticks; here it holds one value. */
    fun interface IntInterpolator {
        fun get(partialTick: Float): Int

        /** Intermediary name of [get]. */
        fun method_48889(partialTick: Float): Int = get(partialTick)
    }

    class TextDisplay(type: EntityType<*>) : Display(type) {
        @JvmField var text: Component = Component.empty()
        @JvmField var lineWidth = 200
        @JvmField var textOpacity = -1
        @JvmField var flags: Byte = 0

        /** What a frame draws of the text: its opacity and flags. */
        class TextRenderState(val textOpacity: IntInterpolator, val flags: Byte) {
            /** Intermediary names of [textOpacity] and [flags]. */
            fun comp_1336(): IntInterpolator = textOpacity
            fun comp_1338(): Byte = flags
        }

        fun textRenderState(): TextRenderState = TextRenderState({ textOpacity }, flags)

        /** One laid-out line and its width. */
        class CachedLine(val contents: FormattedCharSequence, val width: Int) {
            fun comp_1249(): FormattedCharSequence = contents
            fun comp_1250(): Int = width
        }

        /** The text's lines and the widest one's width. */
        class CachedInfo(val lines: MutableList<CachedLine>, val width: Int) {
            fun comp_1247(): MutableList<CachedLine> = lines
        }

        /** Lays text out in lines at most a width wide. */
        fun interface LineSplitter {
            fun split(text: Component, width: Int): CachedInfo
        }

        /** The text laid out by [splitter]. */
        fun cacheDisplay(splitter: LineSplitter): CachedInfo = splitter.split(text, lineWidth)

        enum class Align { CENTER, LEFT, RIGHT }

        /** Intermediary names of [textRenderState] and [cacheDisplay] (the text's lines and the widest one's width are the first and last fields). */
        fun method_49784(): TextRenderState = textRenderState()
        fun method_48905(splitter: LineSplitter): CachedInfo = cacheDisplay(splitter)

        companion object {
            /** How the lines of text with [flags] align: left (flag 8), right (flag 16) or centred. */
            @JvmStatic
            fun getAlign(flags: Byte): Align = when {
                flags.toInt() and 8 != 0 -> Align.LEFT
                flags.toInt() and 16 != 0 -> Align.RIGHT
                else -> Align.CENTER
            }

            /** Intermediary name of [getAlign]. */
            @JvmStatic
            fun method_48902(flags: Byte): Align = getAlign(flags)
        }
    }
}
