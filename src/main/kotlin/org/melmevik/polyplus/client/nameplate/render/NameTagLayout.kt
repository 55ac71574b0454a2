/*
 * Lays out a nameplate label for the drawing tag. The scan method resets its buffers and feeds the
 * label into accept, which records each glyph's codepoint, style and flags and builds a
 * one-char-per-glyph plain copy. It then sums the advances into positions, finds the profile name
 * in the plain text, and writes the widths, name colours and badge gap into the tag. The arrays
 * are reused across scans and only ever grow.
 */
package org.melmevik.polyplus.client.nameplate.render

import kotlin.math.roundToInt

import net.minecraft.class_2583
import net.minecraft.class_2960
import net.minecraft.class_327
import net.minecraft.class_5224
import net.minecraft.class_5225
import net.minecraft.class_5251
import net.minecraft.class_5481

import org.melmevik.polyplus.client.PolyPlusBadge

/**
 * Scans a label once, measuring each glyph's position and finding the badge gap and the profile name slice.
 */
class NameTagLayout : class_5224 {
    /**
     * codepoints, styles and the private flag and cache arrays are parallel, indexed by glyph, and
     * grow together in accept.
     */
    var codepoints = IntArray(64)
        private set
    var styles = arrayOfNulls<class_2583>(64)
        private set
    var count = 0
        private set

    /**
     * True for glyphs in the badge icon or badge gap font. Such glyphs never count as name glyphs.
     */
    private var badges = BooleanArray(64)
    private var defaults = BooleanArray(64)
    private var glyphs = arrayOfNulls<Glyph>(64)

    /** Where each glyph starts, with the end of the last glyph closing the array. */
    var positions = FloatArray(65)
        private set

    /** The whole label width, measured by the font. */
    var width = 0
        private set

    /**
     * The profile name inside the label, set by the scan, or -1 when no run reproduces the name.
     * The half open range [nameStart, nameEnd) names the slice, one glyph per char.
     */
    var nameStart = -1
        private set

    var nameEnd = -1
        private set

    /** Index of the first badge gap glyph, or -1. */
    private var gapAt = -1
    /**
     * Because there is one char per glyph, indices here match glyph indices, so the name found in
     * it is a glyph position.
     */
    private val plain = StringBuilder()
    /**
     * A reused scratch glyph, so measuring allocates nothing per glyph.
     */
    private val glyph = SingleGlyph()

    /** Scans the label and writes its width, name slice, name colours and badge gap into [tag]. */
    fun scan(font: class_327, text: class_5481, profileName: String, color: Int, tag: NameplateDrawTag) {
        // These must be reset before accept refills them, or the previous label's glyphs would
        // stay at the front.
        count = 0
        gapAt = -1
        plain.setLength(0)
        text.accept(this)

        // Measure the cumulative advance per glyph through the splitter.
        val splitter: class_5225 = font.method_27527()
        var x = 0f
        for (i in 0 until count) {
            positions[i] = x
            glyph.codepoint = codepoints[i]
            // A null style falls back to class_2583.field_24360, as in named and glyph.
            glyph.style = styles[i] ?: class_2583.field_24360
            x += splitter.method_30875(glyph)
        }
        positions[count] = x
        // The tag's line width comes from the font's own measure, while the name offsets below
        // come from the summed advances.
        width = font.method_30880(text)
        findName(profileName)
        tag.clearMeasure()
        tag.lineWidth = width
        if (nameStart >= 0) {
            // For the label "[A] Steve" and the name "Steve", nameStart is 4 and nameEnd is 9. So
            // nameX is positions[4] rounded, the width spans positions[4] to positions[9], and the
            // prefix width equals nameX.
            tag.nameX = positions[nameStart].roundToInt()
            tag.nameWidth = (positions[nameEnd] - positions[nameStart]).roundToInt()
            tag.prefixWidth = tag.nameX
            val origin = positions[nameStart]
            for (i in nameStart until nameEnd) {
                // Each name glyph is sent as its offset from the name's start plus its own
                // advance.
                tag.glyph(positions[i] - origin, positions[i + 1] - positions[i])
            }
        }

        for (i in 0 until count) {
            if (!named(i)) continue
            val own = styled(i)
            // A glyph with no style colour takes the caller's colour.
            tag.color(if (own == -1) color else own)
        }
        if (gapAt >= 0) tag.badgeGapX = positions[gapAt].roundToInt()
    }

    override fun accept(index: Int, style: class_2583, codepoint: Int): Boolean {
        // Full buffers double, from 64 to 128. positions keeps one extra slot for the closing end,
        // and cached glyphs survive the copy.
        if (count == codepoints.size) {
            codepoints = codepoints.copyOf(count * 2)
            styles = styles.copyOf(count * 2)
            badges = badges.copyOf(count * 2)
            defaults = defaults.copyOf(count * 2)
            glyphs = glyphs.copyOf(count * 2)
            positions = positions.copyOf(count * 2 + 1)
        }
        codepoints[count] = codepoint
        styles[count] = style
        badges[count] = style.method_27708() == BADGE_FONT || style.method_27708() == GAP_FONT
        defaults[count] = DisplayTags.defaultFont(style)
        // Only the first gap glyph is kept.
        if (gapAt < 0 && style.method_27708() == GAP_FONT) gapAt = count
        plain.append(DisplayTags.glyphChar(codepoint))
        count++
        return true
    }

    private fun findName(profileName: String) {
        nameStart = -1
        nameEnd = -1
        val at = DisplayTags.findName(plain, defaults, profileName)
        if (at < 0) return
        nameStart = at
        nameEnd = at + profileName.length
    }

    /**
     * Returns -1 when the style or its colour is missing.
     */
    fun styled(i: Int): Int = styles[i]?.method_10973()?.method_27716() ?: -1

    /**
     * True only for glyphs inside the found name that are neither badges nor in a non-default
     * font.
     */
    fun named(i: Int): Boolean = nameStart >= 0 && i in nameStart until nameEnd && !badges[i] && DisplayTags.defaultFont(styles[i] ?: class_2583.field_24360)

    /**
     * The glyph at [i] with its style's colour removed, cached per index while the codepoint and source style stay the same.
     */
    fun glyph(i: Int): class_5481 {
        val style = styles[i] ?: class_2583.field_24360
        val cached = glyphs[i]
        // The style is compared by identity, so an equal but distinct style object rebuilds the
        // glyph.
        if (cached != null && cached.codepoint == codepoints[i] && cached.source === style) return cached
        val cp = codepoints[i]
        val colored = style.method_27703(null as class_5251?)
        val glyph = Glyph(cp, style, colored)
        glyphs[i] = glyph
        return glyph
    }

    /** A single glyph that remembers the style it was built from. */
    private class Glyph(
        val codepoint: Int,
        val source: class_2583,
        private val style: class_2583
    ) : class_5481 {
        override fun accept(sink: class_5224): Boolean = sink.accept(0, style, codepoint)
    }

    private class SingleGlyph : class_5481 {
        var codepoint = 0
        var style: class_2583 = class_2583.field_24360
        override fun accept(sink: class_5224): Boolean = sink.accept(0, style, codepoint)
    }

    private companion object {
        private val BADGE_FONT: class_2960? = PolyPlusBadge.badgeIcon.method_10866().method_27708()
        private val GAP_FONT: class_2960? = PolyPlusBadge.badgeGap.method_10866().method_27708()
    }
}
