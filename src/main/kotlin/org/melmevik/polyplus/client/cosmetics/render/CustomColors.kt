/*
 * Builds the parallel slot and color arrays used to recolor palette slots, returning null when no
 * key applies.
 */
package org.melmevik.polyplus.client.cosmetics.render

/**
 * A wearer's saved colors resolved against a cosmetic's palette slots. [slots] holds palette slot
 * indices and [rgb] their colors. Keys are palette slot names (or a slot index); keys that match no
 * slot are skipped.
 */
class CustomColors(val slots: IntArray, val rgb: IntArray) {
    companion object {
        fun of(paletteSlots: List<String>, colors: Map<String, Int>?): CustomColors? {
            if (colors.isNullOrEmpty()) return null
            val slots = IntArray(colors.size)
            val rgb = IntArray(colors.size)
            var count = 0
            for ((key, value) in colors) {
                // A name match wins; otherwise a numeric key is read as a slot index if in range,
                // so with three slots "2" maps to slot 2 and "5" is skipped.
                val index = paletteSlots.indexOf(key).takeIf { it >= 0 } ?: key.toIntOrNull()?.takeIf { it in paletteSlots.indices } ?: continue
                slots[count] = index
                rgb[count] = value
                count++
            }
            if (count == 0) return null
            return CustomColors(slots.copyOf(count), rgb.copyOf(count))
        }
    }
}
