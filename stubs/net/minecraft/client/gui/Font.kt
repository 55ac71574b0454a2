// Stand-in for Minecraft's font renderer (host class, not rebuilt; no GL here, so nothing is
// drawn): fixed-width glyphs, 6 GUI pixels a character and 9 a line.
package net.minecraft.client.gui

import net.minecraft.client.StringSplitter
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.FormattedText
import net.minecraft.network.chat.Style
import net.minecraft.util.FormattedCharSequence
import org.joml.Matrix4f

class Font {
    val lineHeight = 9

    fun width(text: String): Int = text.length * GLYPH_WIDTH

    fun width(text: Component): Int = width(text.string)

    /**
     * [text] laid out in lines at most [width] GUI pixels wide: broken at its line breaks, and where a
     * line is too long, after its last space that fits (else mid-word); each character keeps its
     * component's style.
     */
    fun split(text: FormattedText, width: Int): List<FormattedCharSequence> {
        val styled = ArrayList<Pair<Int, Style>>()
        if (text is Component) {
            text.getVisualOrderText().accept { _, style, codePoint -> styled += codePoint to style; true }
        } else {
            text.string.codePoints().forEach { styled += it to Style.EMPTY }
        }
        val perLine = (width / GLYPH_WIDTH).coerceAtLeast(1)
        val lines = ArrayList<List<Pair<Int, Style>>>()
        var line = ArrayList<Pair<Int, Style>>()
        for (char in styled) {
            if (char.first == '\n'.code) {
                lines += line
                line = ArrayList()
                continue
            }
            line += char
            if (line.size > perLine) {
                val space = line.subList(0, perLine).indexOfLast { it.first == ' '.code }
                val cut = if (space > 0) space + 1 else perLine
                lines += ArrayList(line.subList(0, cut))
                line = ArrayList(line.subList(cut, line.size))
            }
        }
        lines += line
        return lines.map { chars -> FormattedCharSequence { sink -> chars.withIndex().all { (i, c) -> sink.accept(i, c.second, c.first) } } }
    }

    /** Draws [text] with its shadow at ([x], [y]) and returns the x after it. */
    fun drawShadow(text: String, x: Float, y: Float, color: Int): Int = x.toInt() + width(text)

    /** Queues [text] into [buffers] under [matrix] at ([x], [y]) and returns the x after it. */
    fun drawInBatch(
        text: String, x: Float, y: Float, color: Int, shadow: Boolean, matrix: Matrix4f,
        buffers: MultiBufferSource, mode: DisplayMode, background: Int, light: Int,
    ): Float = x + width(text)

    /** The width of a laid-out line: [GLYPH_WIDTH] a code point. */
    fun width(text: FormattedCharSequence): Int {
        var count = 0
        text.accept { _, _, _ -> count++; true }
        return count * GLYPH_WIDTH
    }

    /** Measures text glyph by glyph. */
    fun getSplitter(): StringSplitter = StringSplitter { width(it).toFloat() }

    /** Queues the laid-out [text] into [buffers] under [matrix] at ([x], [y]) and returns the x after it. */
    fun drawInBatch(
        text: FormattedCharSequence, x: Float, y: Float, color: Int, shadow: Boolean, matrix: Matrix4f,
        buffers: MultiBufferSource, mode: DisplayMode, background: Int, light: Int,
    ): Float = x + width(text)

    /** Queues [text] with an outline in [outlineColor] around each glyph (drawn eight times, offset). */
    fun drawInBatch8xOutline(
        text: FormattedCharSequence, x: Float, y: Float, color: Int, outlineColor: Int, matrix: Matrix4f,
        buffers: MultiBufferSource, light: Int,
    ) {}

    /** How text meets what is drawn behind it. */
    enum class DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET;

        companion object {
            /** Intermediary names of [NORMAL], [SEE_THROUGH] and [POLYGON_OFFSET]. */
            val field_33993: DisplayMode get() = NORMAL
            val field_33994: DisplayMode get() = SEE_THROUGH
            val field_33995: DisplayMode get() = POLYGON_OFFSET
        }
    }

    /**
     * Queues the component [text] (its name tag form, no x returned). Intermediary name of that form of
     * drawInBatch, which the name tag's renderer calls.
     */
    fun method_27522(
        text: Component, x: Float, y: Float, color: Int, shadow: Boolean, matrix: Matrix4f,
        buffers: MultiBufferSource, mode: DisplayMode, background: Int, light: Int,
    ) {
        drawInBatch(text.getVisualOrderText(), x, y, color, shadow, matrix, buffers, mode, background, light)
    }

    /** Intermediary names of [lineHeight], width and drawInBatch of a laid-out line, [getSplitter], [split] and [drawInBatch8xOutline]. */
    val field_2000: Int get() = lineHeight
    fun method_30880(text: FormattedCharSequence): Int = width(text)
    fun method_22942(
        text: FormattedCharSequence, x: Float, y: Float, color: Int, shadow: Boolean, matrix: Matrix4f,
        buffers: MultiBufferSource, mode: DisplayMode, background: Int, light: Int,
    ): Float = drawInBatch(text, x, y, color, shadow, matrix, buffers, mode, background, light)
    fun method_27527(): StringSplitter = getSplitter()
    fun method_1728(text: FormattedText, width: Int): List<FormattedCharSequence> = split(text, width)
    fun method_37296(
        text: FormattedCharSequence, x: Float, y: Float, color: Int, outlineColor: Int, matrix: Matrix4f,
        buffers: MultiBufferSource, light: Int,
    ) = drawInBatch8xOutline(text, x, y, color, outlineColor, matrix, buffers, light)

    /** Intermediary names of [width] and [drawInBatch]. */
    fun method_1727(text: String): Int = width(text)
    fun method_27521(
        text: String, x: Float, y: Float, color: Int, shadow: Boolean, matrix: Matrix4f,
        buffers: MultiBufferSource, mode: DisplayMode, background: Int, light: Int,
    ): Float = drawInBatch(text, x, y, color, shadow, matrix, buffers, mode, background, light)

    companion object {
        const val GLYPH_WIDTH = 6

        /** Intermediary name of [DisplayMode], reached as `class_327.class_6415`. */
        val class_6415: DisplayMode.Companion get() = DisplayMode
    }

    /** Whether text is drawn with the unicode font, and right to left (1.8.9's font flags). */
    var unicode = false
    var bidirectional = false

    /** Hashed (1.8.9) setters of [unicode] and [bidirectional]. */
    fun m_00844622(value: Boolean) {
        unicode = value
    }

    fun m_44969130(value: Boolean) {
        bidirectional = value
    }
}
