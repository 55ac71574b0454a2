/*
 * Holds one nameplate's identity, flags and layout measurements as a mutable record, meant to be
 * refilled rather than rebuilt. Before a new measure pass, clearMeasure resets the layout fields.
 * Then glyph and color append entries into fixed-size arrays, each tracked by its own counter, and
 * entries past the capacity are ignored.
 */
package org.melmevik.polyplus.client.nameplate.render

import java.util.UUID
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignalRecord
import org.melmevik.polyplus.client.nameplate.NameplateEquip

class NameplateDrawTag {

    var wearer: UUID = NO_WEARER
    var profileName: String = ""
    var equip: NameplateEquip? = null
    var flags: Int = 0
    var deferred: Boolean = false
    var textAlpha: Int = 255
    var distanceSq: Double = 0.0
    var signals: PlayerSignalRecord? = null

    var lineWidth: Int = 0

    var backgroundX0: Int = 0

    var backgroundY0: Int = 0

    var backgroundX1: Int = 0

    var backgroundY1: Int = 0

    var nameX: Int = 0

    var nameWidth: Int = 0

    var prefixWidth: Int = 0

    var lineCount: Int = 1

    var nameLine: Int = 0

    var align: Int = 2

    val lineWidths: IntArray = IntArray(3)

    var externalColor: Int = NO_EXTERNAL

    var badgeShown: Boolean = false

    var badgeGapX: Int = NO_GAP

    /** Stored as consecutive (x, width) pairs. */
    var glyphs: FloatArray = FloatArray(MAX_GLYPHS * 2)
        private set

    var glyphCount: Int = 0
        private set

    val colors: IntArray = IntArray(MAX_COLORS)

    var colorCount: Int = 0
        private set

    /**
     * True if any bit of flag is set, so a combined mask such as FLAG_EFFECTS_CPU or
     * FLAG_EFFECTS_OFF matches either bit.
     */
    fun hasFlag(flag: Int): Boolean = (flags and flag) != 0

    /**
     * Resets only measurement state; wearer, profileName, equip, flags, signals, the background
     * bounds and badgeShown keep their values.
     */
    fun clearMeasure() {
        glyphCount = 0
        colorCount = 0
        lineWidth = 0
        nameX = 0
        nameWidth = 0
        prefixWidth = 0
        lineCount = 1
        nameLine = 0
        align = 2
        lineWidths.fill(0)
        externalColor = NO_EXTERNAL
        badgeGapX = NO_GAP
    }

    /**
     * The nth glyph's x goes to glyphs[2n] and its width to glyphs[2n+1]; calls after 64 glyphs
     * change nothing.
     */
    fun glyph(x: Float, width: Float) {
        if (glyphCount == MAX_GLYPHS) return
        val at = glyphCount * 2
        glyphs[at] = x
        glyphs[at + 1] = width
        glyphCount++
    }

    /**
     * Alpha is forced opaque, so 0x123456 is stored as 0xFF123456 and deduplicated in that form; a
     * 17th distinct color is ignored.
     */
    fun color(rgb: Int) {
        val argb = rgb or 0xFF000000.toInt()
        for (i in 0 until colorCount) if (colors[i] == argb) return
        if (colorCount == MAX_COLORS) return
        colors[colorCount++] = argb
    }

    companion object {
        const val FLAG_DISPLAY = 1

        const val FLAG_OWN = 2

        const val FLAG_ANIMATED_NAMES_OFF = 4

        const val FLAG_EFFECTS_CPU = 8

        const val FLAG_EFFECTS_OFF = 16

        const val FLAG_BADGE = 64

        const val MAX_GLYPHS = 64
        const val MAX_COLORS = 16

        const val NO_EXTERNAL = -1

        const val NO_GAP = Int.MIN_VALUE

        const val BADGE_NONE = -1

        private const val OPAQUE = 0xFF000000.toInt()

        private val NO_WEARER = UUID(0L, 0L)
    }
}
