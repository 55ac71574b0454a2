/*
 * Turns a cosmetic's palette data into colours. It first resolves which colourway a variant key
 * uses. It then builds each slot's ramp from that colourway, or from the slot's own stops. When
 * the slot asks for more positions than it has stops, the ramp is stretched by integer
 * interpolation. The middle entry of a ramp is its base colour, and baseColors collects that for
 * every customizable slot.
 */
package org.melmevik.polyplus.client.cosmetics.colors

/**
 * A cosmetic's recolourable slots and the colourways that fill them. [slots] may be empty, in which case there is
 * nothing to customize.
 */
class CosmeticPalette(
    val slots: List<PaletteSlot>,
    val colorways: Map<String, Map<String, List<Int>>>,
    /** Which colourway each variant key is drawn with. */
    private val variantColorways: Map<String, String?>,
    /** The colourway used when a variant has none of its own. */
    private val implicitColorway: String?,
    /**
     * Whether a variant missing from [variantColorways] is drawn with [implicitColorway] rather than with a
     * colourway of its own name.
     */
    private val undeclaredUseFirstVariant: Boolean = false
) {
    /**
     * Recomputed on every access.
     */
    val customizable: List<PaletteSlot> get() = slots.filter { it.customizable }

    /** Whether any slot can be customized. */
    val hasCustomizable: Boolean get() = slots.any { it.customizable }

    /**
     * Which colourway a variant is drawn with: its declared one, else [implicitColorway] or the colourway of the
     * same name, depending on [undeclaredUseFirstVariant].
     */
    fun colorwayFor(variantKey: String?): String? = when {
        // No variant key always takes the implicit colourway.
        variantKey == null -> implicitColorway
        // A declared entry wins even if it names a colourway missing from colorways. In that case
        // ramp falls back to the slot's own stops.
        variantColorways.containsKey(variantKey) -> variantColorways[variantKey]
        // When set, every undeclared variant shares the implicit colourway, even one whose key
        // matches a colourway.
        undeclaredUseFirstVariant -> implicitColorway
        // Otherwise a key that names a colourway uses it: key "red" with a "red" colourway gives
        // "red".
        colorways.containsKey(variantKey) -> variantKey
        else -> implicitColorway
    }

    /**
     * Like [colorwayFor], but an undeclared variant that resolves to no colourway falls back to its own key.
     */
    fun designedColorway(variantKey: String?): String? = when {
        // This differs from colorwayFor only when colorwayFor returns null here, that is when
        // implicitColorway is null and no colourway has the key's name. Then the key itself is
        // returned.
        variantKey != null && !variantColorways.containsKey(variantKey)
            && !undeclaredUseFirstVariant -> colorwayFor(variantKey) ?: variantKey
        else -> colorwayFor(variantKey)
    }

    /**
     * The ramp for a slot under a colourway, falling back to the slot's own stops, and spread to the slot's
     * interpolate count when that is longer.
     */
    fun ramp(slot: PaletteSlot, colorway: String?): List<Int> {
        // A missing colourway and a colourway with no entry for this slot both fall back to
        // slot.stops.
        val stops = colorway?.let { colorways[it]?.get(slot.id) } ?: slot.stops
        val size = slot.interpolate
        // The ramp is stretched only with at least two stops and a larger count. For example, 3
        // stops with interpolate 5 give 5 colours, while interpolate 2 keeps the 3 stops.
        return if (size == null || stops.size < 2 || size <= stops.size) stops else interpolate(stops, size)
    }

    /** The middle colour of a slot's ramp, as RGB. */
    fun baseColor(slot: PaletteSlot, colorway: String?): Int {
        val stops = ramp(slot, colorway)
        // This takes the lower middle index: 4 stops give index 1 and 5 give index 2. For an empty
        // ramp, (0 - 1) / 2 truncates to 0, getOrNull returns null, and the colour is 0.
        val base = (stops.size - 1) / 2
        // Keep only the RGB bits.
        return (stops.getOrNull(base) ?: stops.firstOrNull() ?: 0) and RGB_MASK
    }

    /** Every customizable slot's base colour, keyed by slot id. */
    fun baseColors(colorway: String?): Map<String, Int> =
        customizable.associate { slot -> slot.id to baseColor(slot, colorway) }

    /** Spread [stops] evenly across [size] positions. */
    private fun interpolate(stops: List<Int>, size: Int): List<Int> =
        List(size) { position -> along(stops, position, size) }

    /**
     * Position p maps to scaled = p·(stops−1). The segment is scaled / (positions−1), and the
     * remainder over positions−1 is the blend. Example: 3 stops and 5 positions give segments 2
     * and span 4. Position 3 gives scaled 6, segment 1 and blend 2/4, which is halfway between
     * stops 1 and 2.
     */
    private fun along(stops: List<Int>, position: Int, positions: Int): Int {
        // This also keeps span from being zero in the division below.
        if (stops.size == 1 || positions <= 1) return stops[0]
        // Map the position onto the segments between stops and blend within the segment it falls in.
        val segments = (stops.size - 1).toLong()
        val span = (positions - 1).toLong()
        // The product is kept in Long, and the position is clamped to the last index.
        val scaled = position.coerceAtMost(positions - 1).toLong() * segments
        // At the last position, scaled / span equals segments. The clamp keeps that in the final
        // segment with a full blend rather than indexing past the end.
        val segment = (scaled / span).coerceAtMost(segments - 1)
        // The blend fraction is (scaled − segment·span) / span, from 0 up to 1.
        return lerp(stops[segment.toInt()], stops[segment.toInt() + 1], scaled - segment * span, span)
    }

    /** Mix two ARGB colours a channel at a time, flooring each channel. */
    private fun lerp(from: Int, to: Int, num: Long, den: Long): Int {
        var out = 0
        // Alpha is blended the same way as red, green and blue.
        for (shift in intArrayOf(24, 16, 8, 0)) {
            val a = ((from ushr shift) and 0xff).toLong()
            val b = ((to ushr shift) and 0xff).toLong()
            // floorDiv rounds down in both directions: 0 to 10 at 1/4 gives 2, and 10 to 0 at 1/4
            // gives 10 − 3 = 7.
            val mixed = a + Math.floorDiv((b - a) * num, den)
            // The channel is kept within one byte before it is shifted back into place.
            out = out or (mixed.coerceIn(0, 255).toInt() shl shift)
        }
        return out
    }

    private companion object {
        /** The 0xRRGGBB bits of a colour. */
        const val RGB_MASK = 0xFFFFFF
    }
}
