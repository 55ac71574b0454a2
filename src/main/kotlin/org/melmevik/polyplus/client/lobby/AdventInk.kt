package org.melmevik.polyplus.client.lobby

/** Ink colours for the doors; 0xAARRGGBB. */
object AdventInk {

    /** Light ink. */
    const val LIGHT = 0xFFFFF4DC.toInt()

    /** Dark ink. */
    const val DARK = 0xFF3A2618.toInt()

    /** A note's ink. */
    const val NOTE = 0xFF5A2A1A.toInt()

    /** Ink for what was missed. */
    const val MISSED = 0xFF8C8478.toInt()

    /** Luminance above which dark ink is used instead of light. */
    private const val BRIGHT = 0.6

    /** The ink for a door's own colour, whichever of DARK and LIGHT it reads best against. */
    fun on(luminance: Double): Int = if (luminance > BRIGHT) DARK else LIGHT
}
