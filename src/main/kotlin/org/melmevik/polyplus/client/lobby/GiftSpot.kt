/*
 * Picks a floor cell near the local player for a gift by scoring each cell on its offset from an
 * ideal spot beside the player, then testing cells cheapest first against screen, room, footing
 * and visibility checks. choose builds a lookup grid from the cells and runs pick twice: first
 * over cells level with the player's feet and, if none passes, over all cells. pick uses cost to
 * gate and rank, then applies clear, the room check, footing and the caller's sees callback in
 * that order. clear frames the gift and the figures through GiftView to reject overlaps on screen.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.abs
import kotlin.math.floor

/**
 * Chooses the cell beside the local player where the gift is placed.
 *
 * Candidates are scored in world space, in blocks, along the view's sideways and forward axes.
 * Only the cells that pass the cost gates are then checked against the projection.
 */
object GiftSpot {
    const val INSET = 3.0 / 32.0

    /** Default gift height in blocks. */
    const val HEIGHT = 15.0 / 16.0

    /** Preferred offset from the player: sideways, and back toward the camera. */
    private const val IDEAL_LATERAL = 1.6
    private const val IDEAL_TOWARD = 0.3

    /** Offsets outside these ranges are never chosen. */
    private const val MIN_LATERAL = 0.8
    private const val MAX_LATERAL = 2.6
    private const val MIN_TOWARD = -0.4
    private const val MAX_TOWARD = 2.2

    /**
     * Scales the forward/back error below the sideways error, so a sideways miss costs more than
     * an equal forward miss.
     */
    private const val TOWARD_WEIGHT = 0.8

    /** Penalty for a cell on the other side from the requested one. */
    private const val SIDE_COST = 0.6
    /**
     * Cost per block of height between the cell floor and the player's feet, so a cell one block
     * up adds 1.5.
     */
    private const val RISE_COST = 1.5

    /**
     * Minimum view depth, in blocks, of the gift's centre; cells nearer the camera fail clear.
     */
    private const val MIN_CAMERA = 3.0
    /**
     * Largest floor difference from the player's feet for a cell to join the first pass.
     */
    private const val FLUSH = 0.3
    /**
     * Height that every neighbour must rise above a floor for sunk to return true.
     */
    private const val SUNK_RISE = 0.75
    /**
     * Share of the gift's half-width used as footing reach, so the checked footprint is a little
     * smaller than the gift.
     */
    private const val FOOT_SHARE = 0.9
    /**
     * Largest floor difference allowed between the gift's cell and any cell under its footprint.
     */
    private const val FOOT_FLAT = 0.2

    fun choose(
        view: GiftView,
        local: GiftFigure,
        cells: List<GiftCell>,
        figures: List<GiftFigure>,
        side: Double,
        panels: List<GiftBox> = emptyList(),
        half: Double = 0.40625,
        height: Double = HEIGHT,
        sees: (Double, Double, Double) -> Boolean = { _, _, _ -> true },
    ): GiftCell? {
        val size = GiftSize(half, height)
        val grid = HashMap<Long, GiftCell>(cells.size * 2)
        // putIfAbsent keeps the first cell for each key, so footing never sees a later duplicate
        // of the same column.
        for (cell in cells) grid.putIfAbsent(GiftStage.key(cell.x, cell.z), cell)
        // Cells level with the player's feet are tried first.
        val close = cells.filter {
            !it.sunk && abs(it.floor - local.y) < FLUSH
        }

        // The fallback pass re-ranks every cell, including sunk and raised ones; the result is
        // null only when no cell passes in either pass.
        return pick(view, local, close, figures, side, panels, size, sees, grid)
            ?: pick(view, local, cells, figures, side, panels, size, sees, grid)
    }

    /** Every cell under the gift's footprint must exist, be level with it and have enough room. */
    private fun footing(
        grid: Map<Long, GiftCell>,
        cell: GiftCell,
        size: GiftSize,
    ): Boolean {
        val reach = size.half * FOOT_SHARE
        // With the default half 0.40625 the reach is about 0.366, so both bounds floor to the
        // cell's own x and z and only that cell is checked; a half of 0.6 widens the check to the
        // 3 by 3 block around it.
        val east0 = floor(cell.x + 0.5 - reach).toInt()
        val east1 = floor(cell.x + 0.5 + reach).toInt()
        val south0 = floor(cell.z + 0.5 - reach).toInt()
        val south1 = floor(cell.z + 0.5 + reach).toInt()
        for (east in east0..east1) {
            for (south in south0..south1) {
                val under = grid[GiftStage.key(east, south)] ?: return false
                if (under.sunk ||
                    abs(under.floor - cell.floor) > FOOT_FLAT ||
                    under.room < size.height
                ) return false
            }
        }
        return true
    }

    /**
     * Example: floor 64 with neighbours 65, 65, 64.8 and 65 is sunk, but one neighbour at 64.5 or
     * an empty array is not.
     */
    fun sunk(floor: Double, neighbours: DoubleArray): Boolean = neighbours.size == 4 && neighbours.all {
        it - floor >= SUNK_RISE
    }

    private fun pick(
        view: GiftView,
        local: GiftFigure,
        cells: List<GiftCell>,
        figures: List<GiftFigure>,
        side: Double,
        panels: List<GiftBox>,
        size: GiftSize,
        sees: (Double, Double, Double) -> Boolean,
        grid: Map<Long, GiftCell>,
    ): GiftCell? =
        cells.mapNotNull { cell -> cost(view, local, cell, side)?.let { cell to it } }
            .sortedBy { it.second }
            .firstOrNull { (cell) ->
                clear(view, cell, figures, panels, size.half, size.height) &&
                    cell.room >= size.height &&
                    footing(grid, cell, size) &&
                    sees(cell.x + 0.5, cell.floor + size.height / 2, cell.z + 0.5)
            }?.first

    private fun cost(
        view: GiftView,
        local: GiftFigure,
        cell: GiftCell,
        side: Double,
    ): Double? {
        val dx = cell.x + 0.5 - local.x
        val dz = cell.z + 0.5 - local.z
        // lateral is the offset along the view's right axis and toward is the offset back toward
        // the camera, both in blocks.
        val lateral = dx * view.rightX + dz * view.rightZ
        val toward = -(dx * view.forwardX + dz * view.forwardZ)
        val reach = abs(lateral)

        if (reach < MIN_LATERAL || reach > MAX_LATERAL ||
            toward < MIN_TOWARD || toward > MAX_TOWARD
        ) return null

        // A side of 0 means no preference, and a cell on the opposite side pays SIDE_COST instead
        // of being dropped. Example: lateral -2.0 with side 1, toward 0 and a floor one block up
        // costs 0.4 + 0.24 + 0.6 + 1.5 = 2.74, while lateral 1.6 and toward 0.3 on the player's
        // level costs 0.
        val away = if (side != 0.0 && lateral * side < 0.0) SIDE_COST else 0.0
        return abs(reach - IDEAL_LATERAL) + abs(toward - IDEAL_TOWARD) * TOWARD_WEIGHT +
            away + abs(cell.floor - local.y) * RISE_COST
    }

    /** Whether a gift on the cell is far enough from the camera and overlaps no panel or figure on screen. */
    fun clear(
        view: GiftView,
        cell: GiftCell,
        figures: List<GiftFigure>,
        panels: List<GiftBox> = emptyList(),
        half: Double = 0.40625,
        height: Double = HEIGHT,
    ): Boolean {
        // Depth is measured at the gift's centre along the camera's look direction.
        if (view.depth(cell.x + 0.5, cell.floor + height / 2, cell.z + 0.5) < MIN_CAMERA) return false

        val chest = GiftBox()
        if (!view.frame(
                chest,
                cell.x + 0.5 - half, cell.floor, cell.z + 0.5 - half,
                cell.x + 0.5 + half, cell.floor + height, cell.z + 0.5 + half,
            )
        ) return false

        if (panels.isNotEmpty()) {
            if (!chest.within(0.92)) return false
            if (panels.any { chest.overlaps(it) }) return false
        }

        val other = GiftBox()
        // One box is reused and cleared for each figure; a figure that cannot be framed is skipped
        // rather than counted as overlapping.
        return figures.none { figure ->
            other.clear()
            view.frame(
                other,
                figure.x - figure.half, figure.y, figure.z - figure.half,
                figure.x + figure.half, figure.y + figure.height, figure.z + figure.half,
            ) && chest.overlaps(other)
        }
    }
}
