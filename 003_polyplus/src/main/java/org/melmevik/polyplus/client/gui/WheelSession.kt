package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.min

/**
 * One open wheel. Steers a pointer from gamepad deltas, pulls it back toward the ring once it is pushed
 * past, and snaps it to a slot by angle.
 */
class WheelSession(
    /** Whether the toggle that opened this wheel is still held. */
    val held: () -> Boolean,
    /** Fired with a slot when the wheel picks. */
    val onPick: (Int) -> Unit,
    /** Fired when the wheel is scrolled. */
    val onScroll: ((Int) -> Unit)? = null,
    /** Draws the wheel. */
    val content: @Composable WheelSession.() -> Unit,
) {
    /** Position relative to the wheel center, after the rubber band. May sit slightly past the ring. */
    var pointer by mutableStateOf(Offset.Zero)

    /** The enabled slot the pointer is aimed at, or -1 in the dead zone or over a disabled slot. */
    var selected by mutableStateOf(-1)

    /** Set once the wheel is closing. Steering stops after this. */
    var closing by mutableStateOf(false)

    /** The slot last snapped to by [steer], or -1. */
    @Volatile
    var hovered = -1

    /** The drawn radius; zero until it is set, in which case the pointer is neither capped nor compressed. */
    @Volatile
    var radius = 0f

    /** Whether the wheel is a square rather than a ring. */
    @Volatile
    var square = false

    /** Reach below which no slot is aimed. */
    @Volatile
    var deadZone = 0f

    /** Which slots may be picked. */
    @Volatile
    var enabled: List<Boolean> = emptyList()

    /** Where the gamepad asked the pointer to go, uncompressed. Steering adds to this and re-derives
     * [pointer] from it. */
    private var raw = Offset.Zero

    /** The slot the pointer is aimed at, or -1 — the sticky state the hysteresis works from. */
    private var aimed = -1

    /**
     * Moves the pointer and snaps the selection. The uncompressed offset is capped at [RAW_CAP] radii, and
     * past [KNEE_SHARE] of the ring the drawn pointer is compressed toward the ring with an exponential knee.
     */
    fun steer(delta: Offset) {
        // Once closing, deltas are dropped, so raw, pointer and the selection stay as they were.
        if (closing) return
        val limit = radius
        val raw = raw + delta
        // The cap keeps direction and only shortens: radius 100 allows 125, so a raw reach of 200
        // is scaled by 0.625. Without it, excess push would have to be undone before the pointer
        // moves back.
        this.raw = if (limit > 0f && reach(raw) > limit * RAW_CAP) raw * ((limit * RAW_CAP) / reach(raw)) else raw
        // With no radius set, the pointer is the raw offset, neither capped nor compressed.
        pointer = if (limit > 0f) rubberBand(this.raw, limit) else this.raw
        hovered = aim(pointer)
        selected = hovered
    }

    /** How far the offset is from center: the larger axis for a square wheel, the distance for a ring. */
    private fun reach(p: Offset): Float =
        if (square) maxOf(abs(p.x), abs(p.y)) else p.getDistance()

    /** Compresses everything past [KNEE_SHARE] of the ring toward it, on an exponential knee. Inside the knee
     * nothing moves; beyond it the reach is squashed asymptotically toward the ring and the angle is kept. */
    private fun rubberBand(p: Offset, limit: Float): Offset {
        val distance = reach(p)
        val knee = limit * KNEE_SHARE
        // This also keeps a zero-length offset away from the division below.
        if (distance <= knee) return p
        val band = limit - knee
        // Radius 100: knee 85, band 15. A reach of 100 draws at about 94.5, and the cap of 125 at
        // about 99, so the pointer never quite reaches the ring.
        val compressed = knee + band * (1f - exp(-(distance - knee) / band))
        return p * (compressed / distance)
    }

    /** Snaps to the aimed slot, holding onto it with hysteresis so a stick on the border cannot
     * oscillate. Returns -1 in the dead zone or over a disabled slot. */
    private fun aim(p: Offset): Int {
        val flags = enabled
        val count = flags.size
        // Clearing the sticky aim means re-entering picks a slot fresh, with no hysteresis.
        if (count == 0 || reach(p) < deadZone) {
            aimed = -1
            return -1
        }
        val wedge = 360f / count
        // With y growing downward, straight up maps to 0° and angles increase clockwise. Adding
        // 720 keeps the value positive before the modulo, giving [0, 360).
        val angle = ((Math.toDegrees(atan2(p.y.toDouble(), p.x.toDouble())).toFloat() + 90f) + 720f) % 360f
        // Slot centers sit at i * wedge, so a slot's span straddles its center.
        val inSlot = aimed in 0 until count &&
            run {
                // Folded below so the gap is the short way round the circle, at most 180°.
                val delta = abs(angle - aimed * wedge) % 360f
                (if (delta > 180f) 360f - delta else delta) <= wedge / 2f + min(HYSTERESIS_DEG, wedge * HYSTERESIS_SHARE)
            }
        // Rounds to the nearest center: with 8 slots, 350° gives 372.5 / 45 = 8, which wraps to 0.
        if (!inSlot) aimed = (((angle + wedge / 2f) / wedge).toInt()) % count
        // A disabled slot stays aimed, so hysteresis still holds it, but nothing is selected.
        return if (flags[aimed]) aimed else -1
    }

    private companion object {
        /** How far past the ring the uncompressed offset may go, in radii. */
        const val RAW_CAP = 1.25f

        /** Where the compression begins, as a share of the ring. The rest of the band is the give. */
        const val KNEE_SHARE = 0.85f

        /** Angular slop before the pointer is allowed to switch slots: the smaller of this fixed
         * allowance and [HYSTERESIS_SHARE] of a wedge. */
        const val HYSTERESIS_DEG = 5f

        /**
         * With 36 slots a wedge is 10°, so the slop is 2° rather than 5°.
         */
        const val HYSTERESIS_SHARE = 0.2f
    }
}
