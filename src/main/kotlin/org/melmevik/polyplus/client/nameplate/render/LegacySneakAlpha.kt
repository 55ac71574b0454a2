/*
 * Scores how readable the legacy sneaking nameplate's backdrop is and turns that score into an
 * alpha. The of method walks the draw list's flat int arrays in three passes: ops, images and
 * materials. In each pass a rectangle becomes a coverage fraction times an opacity. The layers
 * compound into a remaining clear fraction, while the ink alpha and luma sums track how bright the
 * opaque part is. Nothing is kept between calls.
 */
package org.melmevik.polyplus.client.nameplate.render

import kotlin.math.max
import kotlin.math.min

import org.melmevik.polyplus.client.nameplate.material.NameplatePrograms
import org.melmevik.polyplus.client.nameplate.material.NameplateShader

/**
 * How faded the legacy sneaking nameplate is this frame.
 *
 * The alpha is scored from what the draw list holds behind the plate's region: how much
 * of it is covered opaquely and how bright that cover is. A clear backdrop gives [CLEAR],
 * a fully opaque or bright one gives [READABLE].
 */
object LegacySneakAlpha {

    /** Alpha for a fully opaque or bright backdrop, the highest [fromScore] returns. */
    const val READABLE = 127

    /** Alpha for a clear backdrop, the lowest [fromScore] returns. */
    const val CLEAR = 32

    /** The opacity of the vanilla text background. */
    private const val VANILLA_OPACITY = 0.25f

    /** Mean luma at which the brightness score reaches full. */
    private const val BRIGHT_FULL = 0.50f

    /** Lower bound for the row alpha, so the unfade factor stays finite. */
    private const val MIN_ROW_ALPHA = 16

    /**
     * The alpha for the nameplate inside the [x0, y0, x1, y1] region.
     *
     * Ops and images block the backdrop by their coverage and opacity, scaled by [plateAlpha]
     * (images flagged 2 ignore it). Images flagged 1 are additive and only add brightness.
     * Non-additive materials only add opacity, additive ones are skipped. The vanilla
     * background, when drawn, counts as a dark layer of [VANILLA_OPACITY].
     */
    fun of(
        list: NameplateDrawList,
        x0: Int,
        y0: Int,
        x1: Int,
        y1: Int,
        rowAlpha: Int,
        plateAlpha: Float,
        vanillaBackground: Boolean,
    ): Int {
        // An empty or inverted region returns CLEAR before any division by area.
        val area = (x1 - x0).toFloat() * (y1 - y0)
        if (area <= 0f) return CLEAR
        // Undoes the row fade so colours are judged at full strength. For example, rowAlpha 64
        // gives 255/64 ≈ 3.98, so a colour alpha of 64 counts as fully opaque. A rowAlpha of 0 is
        // raised to 16.
        val unfade = 255f / rowAlpha.coerceIn(MIN_ROW_ALPHA, 255)

        // clear is the fraction still see-through. Each layer multiplies it by 1 - k, so two
        // layers each covering half leave 0.25.
        var clear = if (vanillaBackground) 1f - VANILLA_OPACITY else 1f
        var inkAlpha = if (vanillaBackground) VANILLA_OPACITY else 0f
        var inkLuma = 0f
        var glowLuma = 0f

        val ops = list.ops
        val opCount = list.opCount
        for (op in 0 until opCount) {
            // Ops are six words each: the rectangle in words 0 to 3, the ARGB colour in word 4 and
            // the shape in the low byte of word 5.
            val at = op * 6
            val k = cover(ops, at, x0, y0, x1, y1, area) * opacity(ops[at + 4], unfade) * plateAlpha
            if (k <= 0f) continue
            clear *= 1f - k
            inkAlpha += k
            inkLuma += k * luma(ops[at + 4])
        }
        val images = list.images
        val imageCount = list.imageCount
        for (image in 0 until imageCount) {
            // Images take eleven words each and share the op layout for words 0 to 5, with the
            // flags in word 10.
            val at = image * 11
            val flags = images[at + 10]
            val faded = if (flags and 2 != 0) 1f else plateAlpha
            val k = cover(images, at, x0, y0, x1, y1, area) * opacity(images[at + 4], unfade) * faded
            if (k <= 0f) continue
            if (flags and 1 != 0) glowLuma += k * luma(images[at + 4])
            else {
                clear *= 1f - k
                inkAlpha += k
                inkLuma += k * luma(images[at + 4])
            }
        }
        val materialCount = list.materialCount
        for (material in 0 until materialCount) {
            // A material without programs or without a resolvable shader is skipped.
            val programs: NameplatePrograms = list.materialPrograms[material] ?: continue
            val shader: NameplateShader = programs.shader(list.materialWord(material, 0)) ?: continue
            if (shader.additive) continue
            // The material's rectangle comes from words 1 to 4 and its 0 to 255 alpha from word 6.
            // Only clear changes here, but a material still raises mean below through opaque.
            val k = coverMaterial(list, material, x0, y0, x1, y1, area) *
                min(1f, list.materialWord(material, 6) * unfade / 255f) * plateAlpha
            if (k > 0f) clear *= 1f - k
        }

        val opaque = 1f - clear
        // The ink luma is averaged over inkAlpha and scaled by the opaque fraction, then the glow
        // is added. With no ink, only the glow counts.
        val mean = (if (inkAlpha > 0f) inkLuma * opaque / inkAlpha else 0f) + glowLuma
        // With only the vanilla background, opaque is 0.25 and luma is 0, so the score is 0 and
        // the result is CLEAR. An opaque fraction of 0.625 scores 0.5, which fromScore maps to 32
        // + 48 = 80. Negative scores are clamped there.
        val score = max(mean / BRIGHT_FULL, (opaque - VANILLA_OPACITY) / (1f - VANILLA_OPACITY))
        return fromScore(score)
    }

    /** Maps a score in 0..1 linearly onto [CLEAR]..[READABLE]. */
    fun fromScore(score: Float): Int = CLEAR + (score.coerceIn(0f, 1f) * (READABLE - CLEAR) + 0.5f).toInt()

    /** Fraction of the region covered by a recorded rectangle, for shapes 0 to 2. */
    private fun cover(words: IntArray, at: Int, x0: Int, y0: Int, x1: Int, y1: Int, area: Float): Float = when (words[at + 5] and 0xFF) {
        // Shapes 0 to 2 are measured as their rectangle clipped to the region. Any other shape
        // adds nothing.
        0, 1, 2 -> {
            val w = minOf(x1, words[at + 2]) - maxOf(x0, words[at + 0])
            val h = minOf(y1, words[at + 3]) - maxOf(y0, words[at + 1])
            if (w > 0 && h > 0) w.toFloat() * h / area else 0f
        }
        else -> 0f
    }

    /**
     * Uses the same clipped overlap as cover, reading the material's rectangle through
     * materialWord.
     */
    private fun coverMaterial(list: NameplateDrawList, material: Int, x0: Int, y0: Int, x1: Int, y1: Int, area: Float): Float =
        when (list.materialWord(material, 5) and 0xFF) {
            0, 1, 2 -> {
                val w = minOf(x1, list.materialWord(material, 3)) - maxOf(x0, list.materialWord(material, 1))
                val h = minOf(y1, list.materialWord(material, 4)) - maxOf(y0, list.materialWord(material, 2))
                if (w > 0 && h > 0) w.toFloat() * h / area else 0f
            }
            else -> 0f
        }

    /**
     * The top byte is the alpha, unfaded and capped at 1.
     */
    private fun opacity(argb: Int, unfade: Float): Float = min(1f, (argb ushr 24) * unfade / 255f)

    /**
     * Returns a weighted luma in 0..1. White gives 1, and pure blue only 0.0722.
     */
    private fun luma(argb: Int): Float {
        val r = argb shr 16 and 0xFF
        val g = argb shr 8 and 0xFF
        val b = argb and 0xFF
        return (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255f
    }
}
