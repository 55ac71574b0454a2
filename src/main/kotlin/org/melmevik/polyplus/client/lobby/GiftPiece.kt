/*
 * Bundles an optional tree, offsets sharing one radius and height, and an optional board. Span
 * takes the widest lateral reach among the tree's half, the board and each offset plus radius,
 * falling back to radius alone without offsets. Keep compares sizes only, returning this when
 * nothing was dropped and otherwise a copy carrying the already clamped least.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.abs
import kotlin.math.max

class GiftPiece(
    val tree: GiftShape?,
    val offsets: List<GiftOffset>,
    val radius: Double,
    val height: Double,
    least: Int = LEAST,
    val board: GiftBoard? = null,
) {
    /** Clamped to the number of offsets; zero when there are none. */
    val least = when {
        // Empty offsets force zero; otherwise the default 2 with one offset clamps to 1, and 0
        // rises to 1.
        offsets.isEmpty() -> 0
        else -> least.coerceIn(1, offsets.size)
    }

    /** Half-width of the tree, or zero without one. */
    val treeHalf: Double get() = tree?.round ?: 0.0

    /** Widest lateral extent of the tree, the board and the offsets. */
    val span: Double get() = max(max(treeHalf, board?.let { abs(it.lateral) + it.half } ?: 0.0), offsets.maxOfOrNull { abs(it.lateral) + radius } ?: radius)

    /** This piece, or a copy holding only the given offsets when some are gone. */
    fun keep(survivors: List<GiftOffset>) = if (survivors.size == offsets.size) this else GiftPiece(tree, survivors, radius, height, least, board)

    private companion object {
        /** Default for [least]. */
        const val LEAST = 2
    }
}
