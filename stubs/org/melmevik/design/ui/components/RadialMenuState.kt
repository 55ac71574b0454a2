// Stand-in for org.melmevik.design's radial menu state (the maker's library, not served): where the
// aim points from the hub (kept within the ring), and which slice that picks: select() gives the
// aimed slice's index, or -1 when the aim rests in the hub or on a slice that can't be picked.
package org.melmevik.design.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin

class RadialMenuState {
    var aimX by mutableStateOf(0f)
        private set
    var aimY by mutableStateOf(0f)
        private set

    /** The slices, as the menu last showed them. */
    internal var items: List<RadialMenuItem> = emptyList()

    fun aimAt(x: Float, y: Float) {
        val length = hypot(x, y)
        val scale = if (length > REACH) REACH / length else 1f
        aimX = x * scale
        aimY = y * scale
    }

    fun steer(dx: Float, dy: Float) = aimAt(aimX + dx, aimY + dy)

    /** The slice under the aim, or -1 in the hub. Slice 0 is centred straight up, then clockwise. */
    fun aimed(): Int {
        if (items.isEmpty() || hypot(aimX, aimY) < DEAD_ZONE) return -1
        val turn = ((atan2(aimX, -aimY) / (2 * PI)) + 1.0) % 1.0
        return floor(turn * items.size + 0.5).toInt() % items.size
    }

    fun select(): Int = aimed().takeIf { it >= 0 && items[it].enabled } ?: -1

    fun dismiss() = aimAt(0f, 0f)

    /** Aims at slice [index] (its centre, at full reach); false while the menu has no such slice yet. */
    fun highlight(index: Int): Boolean {
        if (index !in items.indices) return false
        val angle = 2 * PI * index / items.size
        aimAt((sin(angle) * REACH).toFloat(), (-cos(angle) * REACH).toFloat())
        return true
    }

    companion object {
        /** How far (in dp) the aim reaches from the hub, and the hub's radius. */
        const val REACH = 120f
        const val DEAD_ZONE = 36f
    }
}
