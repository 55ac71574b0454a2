package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_28786548

/**
 * A box shape: along [C_28786548.C_08529626.f_23042298] it spans 0..[top]; on the other
 * axes it spans the full 0..1, or [NARROW_MIN]..[NARROW_MAX] when [narrow].
 *
 * A non-positive [top] makes the shape empty.
 */
internal class LobbyShape(
    /** Upper bound along [C_28786548.C_08529626.f_23042298]; non-positive means empty. */
    private val top: Double,
    /** Whether the other axes use the centered narrow span. */
    private val narrow: Boolean = false,
) {
    /**
     * A top of exactly zero also counts as empty.
     */
    val isEmpty: Boolean
        get() = top <= 0.0

    fun max(axis: C_28786548.C_08529626): Double =
        when (axis) {
            // Returns top as is, so values above 1 are not clamped.
            C_28786548.C_08529626.f_23042298 -> top
            else -> if (narrow) NARROW_MAX else 1.0
        }

    fun min(axis: C_28786548.C_08529626): Double =
        when (axis) {
            C_28786548.C_08529626.f_23042298 -> 0.0
            else -> if (narrow) NARROW_MIN else 0.0
        }

    /** Bounds of the centered narrow span. */
    private companion object {
        /**
         * The narrow span is 0.125 wide and centered on 0.5, from 0.4375 to 0.5625.
         */
        const val NARROW_MIN = 0.4375
        const val NARROW_MAX = 0.5625
    }
}
