/*
 * Picks a ground cell beside the local figure and the subset of a gift piece's parts (tree, board
 * and part offsets) that can stand there. A part must stand on level, free ground, project inside
 * the frame, clear panels and figures, and be visible. choose walks the pieces in order, and for
 * each one pick ranks candidate cells by cost and keeps the first that passes fit and seen. slot
 * does the same over fixed slot positions. Both build a grid of cells keyed by key, which fit and
 * ground then read to test the blocks under each part.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Finds where a gift can be shown in view, and which of its parts fit.
 */
object GiftStage {
    /**
     * EDGE is the bound passed to box.within and TOP caps a box's top in judge; both apply to the
     * projected boxes that view.frame fills.
     */
    const val EDGE = 0.92
    const val TOP = 0.55
    const val PLAY_HALF = 0.35
    const val PLAY_TOP = -0.55

    /**
     * Largest floor difference, in blocks, between the gift's floor and a block under it for
     * ground to accept that block.
     */
    private const val FLAT = 0.2
    private const val FLUSH = 0.3
    /**
     * fit rejects a cell as FRAME when the point one block above its centre has a view depth below
     * this.
     */
    private const val MIN_CAMERA = 3.0
    private const val LOCAL_GAP = 1.0
    private const val MIN_LATERAL = 0.8
    private const val LATERAL_ROOM = 3.0
    private const val TREE_TOWARD = -0.6
    private const val PILE_TOWARD = 0.0
    private const val MIN_TOWARD = -3.5
    private const val MAX_TOWARD = 2.2
    /**
     * The cost weights scale the forward error, the wrong-side penalty and the floor height
     * difference against the lateral error.
     */
    private const val TOWARD_WEIGHT = 0.6
    private const val SIDE_COST = 1.2
    private const val RISE_COST = 1.5

    private const val SIGHT_LIFT = 1.0
    /** Share of the tree's radius whose ground must be flat and free. */
    private const val TREE_FOOT = 0.7
    private const val SLOT_CLEAR = 0.6
    /**
     * Base rank for a slot whose cell is out of reach in cost, so such slots only win when no slot
     * is in reach.
     */
    private const val SLOT_FAR = 100.0
    private const val LOOSE_ROOM = 1.5

    private const val BOARD_SIGHT_LIFT = 0.35
    /**
     * Largest spacing between ground samples under a board; see samples.
     */
    private const val FOOT_STEP = 0.25
    /**
     * Angles in degrees by which the board's facing is turned away from the camera direction; its
     * ground and frame must hold at every one.
     */
    private val BOARD_TURNS = doubleArrayOf(-20.0, 0.0, 20.0)
    private val BOARD_SIGHT_SPREAD = doubleArrayOf(-0.8, 0.0, 0.8)
    private const val BOARD_TOWARD = -1.5
    private const val BOARD_MIN_TOWARD = -5.0

    /** Share of the board's height at which its middle must be visible (see [boardSeen]). */
    private const val BOARD_SIGHT_MIDDLE = 0.55

    /** Default panel area that gifts must not overlap. */
    val PLAY: GiftBox = GiftBox().also {
        // PLAY spans screen x from -PLAY_HALF to PLAY_HALF and y from -1.0 up to PLAY_TOP.
        it.include(-PLAY_HALF, -1.0)
        it.include(PLAY_HALF, PLAY_TOP)
    }

    /**
     * Returns null when no piece fits anywhere and either single is false or the single-part
     * fallback also finds no cell.
     */
    fun choose(
        view: GiftView,
        local: GiftFigure,
        cells: List<GiftCell>,
        figures: List<GiftFigure>,
        side: Double,
        pieces: List<GiftPiece>,
        reserved: Set<Long> = emptySet(),
        panels: List<GiftBox> = listOf(PLAY),
        reasons: GiftReasons = GiftReasons(),
        single: Boolean = true,
        loose: Boolean = false,
        sees: (x: Double, y: Double, z: Double) -> Boolean = { _, _, _ -> true
        },
    ): GiftScene? {
        // putIfAbsent keeps the first cell listed for a column, so a later duplicate at the same x
        // and z is never seen by ground.
        val grid = HashMap<Long, GiftCell>(cells.size * 2)
        for (cell in cells) grid.putIfAbsent(key(cell.x, cell.z), cell)
        // Cells at nearly the local figure's floor height are tried before all cells, so a spot on
        // the same level wins over a cheaper one that needs a step.
        val flush = cells.filter { !it.sunk && abs(it.floor - local.y) < FLUSH }

        for (piece in pieces) {
            // Each piece gets a first pass that avoids reserved cells and a second that ignores
            // them. Pieces are tried in list order, so an earlier piece at any cell beats a later
            // piece.
            for (prefer in booleanArrayOf(true, false)) {
                val skip = if (prefer) reserved else emptySet()
                pick(view, local, flush, grid, figures, side, piece, skip, panels, reasons, loose, sees)?.let { return it }
                pick(view, local, cells, grid, figures, side, piece, skip, panels, reasons, loose, sees)?.let { return it }
            }
        }

        // The fallback uses the last piece's size and places a single part at the cell centre,
        // without tree or board.
        if (!single) return null
        val piece = pieces.lastOrNull() ?: return null
        // Cells outside the reservation are tried first; GiftSpot is called again with every cell
        // only if that fails.
        val free = cells.filter { key(it.x, it.z) !in reserved }
        val cell = GiftSpot.choose(view, local, free, figures, side, panels, piece.radius, piece.height, sees)
            ?: GiftSpot.choose(view, local, cells, figures, side, panels, piece.radius, piece.height, sees)
            ?: return null
        return GiftScene(cell, GiftPiece(null, listOf(GiftOffset(0.0, 0.0, 0.0)), piece.radius, piece.height, 1))
    }

    /**
     * Packs x into the high 32 bits and z into the low 32. The mask stops a negative z from
     * sign-extending over x, so key(1, -1) is 0x00000001FFFFFFFF.
     */
    fun key(x: Int, z: Int): Long = (x.toLong() shl 32) or (z.toLong() and 0xffffffffL)

    /**
     * Tries every board piece at each fixed slot and returns the cheapest slot
     * for the first piece that fits there. Figures closer than [SLOT_CLEAR] to a
     * slot are ignored when judging it.
     */
    fun slot(
        view: GiftView,
        local: GiftFigure,
        cells: List<GiftCell>,
        figures: List<GiftFigure>,
        side: Double,
        pieces: List<GiftPiece>,
        slots: List<GiftSlotSpot>,
        panels: List<GiftBox> = listOf(PLAY),
        reasons: GiftReasons = GiftReasons(),
        sees: (x: Double, y: Double, z: Double) -> Boolean = { _, _, _ -> true },
        props: List<GiftFigure> = emptyList(),
    ): GiftSlotScene? {
        val grid = HashMap<Long, GiftCell>(cells.size * 2)
        for (cell in cells) grid.putIfAbsent(key(cell.x, cell.z), cell)
        for (piece in pieces) {
            val board = piece.board ?: continue
            var winner: GiftSlotScene? = null
            var won = Double.POSITIVE_INFINITY
            for ((index, spot) in slots.withIndex()) {
                // Steps back from the slot by the board's offset, the inverse of spot, so the
                // board that fit places from this cell lands on the slot up to the rounding by
                // floor.
                val tx = spot.x + view.forwardX * board.toward - view.rightX * board.lateral
                val tz = spot.z + view.forwardZ * board.toward - view.rightZ * board.lateral
                // A slot with no known cell under its target point is skipped.
                val cell = grid[key(floor(tx).toInt(), floor(tz).toInt())] ?: continue
                // Figures within SLOT_CLEAR of the slot are dropped from the check, but props
                // always count.
                val nearby = figures.filter { hypot(it.x - spot.x, it.z - spot.z) > SLOT_CLEAR }
                val shown = fit(view, cell, piece, grid, nearby + props, emptySet(), panels, sees = sees).also {
                    it.miss?.let(reasons::count)
                }.piece ?: continue
                if (!seen(view, cell, shown, sees)) {
                    reasons.count(GiftMiss.SIGHT)
                    continue
                }
                // Elvis binds looser than plus, so an out-of-reach cell ranks as SLOT_FAR plus its
                // distance from the local figure.
                val priority = cost(view, local, cell, side, piece) ?: SLOT_FAR +
                    hypot(cell.x + 0.5 - local.x, cell.z + 0.5 - local.z)
                if (priority < won) {
                    won = priority
                    winner = GiftSlotScene(index, GiftScene(cell, shown))
                }
            }
            // The first piece with any usable slot returns; later pieces are not tried even if
            // they would rank cheaper.
            if (winner != null) return winner
        }
        return null
    }

    /**
     * Positive toward moves against the view's forward direction, matching the sign cost uses, and
     * positive lateral moves along the view's right.
     */
    fun spot(view: GiftView, centerX: Double, centerZ: Double, offset: GiftOffset): Pair<Double, Double> = Pair(
        centerX - view.forwardX * offset.toward + view.rightX * offset.lateral,
        centerZ - view.forwardZ * offset.toward + view.rightZ * offset.lateral,
    )

    private fun pick(
        view: GiftView,
        local: GiftFigure,
        cells: List<GiftCell>,
        grid: Map<Long, GiftCell>,
        figures: List<GiftFigure>,
        side: Double,
        piece: GiftPiece,
        reserved: Set<Long>,
        panels: List<GiftBox>,
        reasons: GiftReasons,
        loose: Boolean,
        sees: (x: Double, y: Double, z: Double) -> Boolean,
    ): GiftScene? {
        // Cells that cost rejects are dropped. sortedBy is stable, so cells with equal cost keep
        // their input order.
        val ranked = cells.mapNotNull {
            cost(
                view,
                local,
                it,
                side,
                piece,
                loose,
            )?.let { value -> it to value }
        }
            .sortedBy { it.second }
        for ((cell, _) in ranked) {
            val fit = fit(view, cell, piece, grid, figures, reserved, panels, loose, sees)
            val kept = fit.piece
            if (kept == null) {
                fit.miss?.let(reasons::count)
                continue
            }
            // The cheapest cell that both fits and is seen wins; each cell that fits but fails
            // sight is tallied as SIGHT.
            if (seen(view, cell, kept, sees)) return GiftScene(cell, kept) else reasons.count(GiftMiss.SIGHT)
        }
        return null
    }

    /** Ranks a cell beside the local figure, or null when it lies outside the allowed reach. */
    private fun cost(
        view: GiftView,
        local: GiftFigure,
        cell: GiftCell,
        side: Double,
        piece: GiftPiece,
        loose: Boolean = false,
    ): Double? {
        val dx = cell.x + 0.5 - local.x
        val dz = cell.z + 0.5 - local.z
        val lateral = dx * view.rightX + dz * view.rightZ
        // toward is the negated projection on forward, so positive values lie between the local
        // figure and the camera.
        val toward = -(dx * view.forwardX + dz * view.forwardZ)
        val distance = abs(lateral)
        // Example: span 1.0 and half 0.3 give an ideal lateral distance of 2.3. The cell is then
        // accepted from 0.8 to 5.3 to the side, or to 6.8 when loose.
        val ideal = piece.span + local.half + LOCAL_GAP
        val widen = if (loose) LOOSE_ROOM else 1.0
        val farthest = if (piece.board != null) BOARD_MIN_TOWARD else MIN_TOWARD
        if (distance < MIN_LATERAL || distance > ideal + LATERAL_ROOM * widen) return null
        // The near limit is MAX_TOWARD. The far limit is -3.5, or -5.0 for boards, and both are
        // stretched by 1.5 when loose.
        if (toward < farthest * widen || toward > MAX_TOWARD) return null
        // A nonzero side marks the preferred side, and a cell on the other side pays SIDE_COST;
        // zero means no preference.
        val fallback = if (side != 0.0 && lateral * side < 0.0) SIDE_COST else 0.0
        val target = when {
            piece.board != null -> BOARD_TOWARD
            piece.tree != null -> TREE_TOWARD
            else -> PILE_TOWARD
        }
        // Example: a pile cell exactly at the ideal distance, 0.4 toward, on the preferred side
        // and level with the figure costs 0.4 * 0.6 = 0.24.
        return abs(distance - ideal) +
            abs(toward - target) * TOWARD_WEIGHT +
            fallback +
            abs(cell.floor - local.y) * RISE_COST
    }

    /** Does the piece fit at `cell` in this view? */
    fun fits(
        view: GiftView,
        cell: GiftCell,
        piece: GiftPiece,
        grid: Map<Long, GiftCell>,
        figures: List<GiftFigure>,
        reserved: Set<Long> = emptySet(),
        panels: List<GiftBox> = listOf(PLAY),
    ): Boolean = fit(view, cell, piece, grid, figures, reserved, panels, sees = { _, _, _ -> true }).piece != null

    /**
     * Fits one piece at `cell`, or tells why it does not fit. The default
     * `sees` treats every point as visible.
     */
    fun fit(
        view: GiftView,
        cell: GiftCell,
        piece: GiftPiece,
        grid: Map<Long, GiftCell>,
        figures: List<GiftFigure>,
        reserved: Set<Long> = emptySet(),
        panels: List<GiftBox> = listOf(PLAY),
        loose: Boolean = false,
        sees: (x: Double, y: Double, z: Double) -> Boolean = { _, _, _ -> true
        },
    ): GiftFit {
        val floor = cell.floor
        val x = cell.x + 0.5
        val z = cell.z + 0.5
        // FRAME is reported as soon as the cell centre, one block up, is closer to the camera than
        // MIN_CAMERA.
        if (view.depth(x, floor + 1.0, z) < MIN_CAMERA) return GiftFit(null, GiftMiss.FRAME)
        val people = ArrayList<GiftBox>(figures.size)
        // Each figure's upright box is projected; figures that fail to frame never block anything.
        for (person in figures) {
            val body = GiftBox()
            if (view.frame(
                    body,
                    person.x - person.half,
                    person.y,
                    person.z - person.half,
                    person.x + person.half,
                    person.y + person.height,
                    person.z + person.half,
                )
            ) people += body
        }

        piece.tree?.let {
            // The square under the tree, TREE_FOOT of its radius on each side, must be usable
            // ground with room for the tree's full height.
            if (!covered(x, z, it.round * TREE_FOOT) { tx, tz -> ground(reserved, grid, floor, tx, tz, it.height) }) {
                return GiftFit(null, GiftMiss.FLAT)
            }
            val box = GiftBox()
            if (!view.frame(box, x - it.round, floor, z - it.round, x + it.round, floor + it.height, z + it.round)) {
                return GiftFit(null, GiftMiss.FRAME)
            }
            judge(panels, people, box)?.let { return GiftFit(null, it) }
        }

        val board = piece.board
        if (board != null) {
            // The board's centre is the cell centre moved by the board's offset.
            val (tx, tz) = spot(view, x, z, GiftOffset(board.toward, board.lateral, 0.0))
            if (!footprint(view, tx, tz, board) { a, b -> ground(reserved, grid, floor, a, b, board.height) }) {
                return GiftFit(null, GiftMiss.FLAT)
            }
            val box = GiftBox()
            if (!frameBoard(view, box, tx, floor, tz, board)) return GiftFit(null, GiftMiss.FRAME)
            // In loose mode the board is judged like judge except that the TOP limit on its box is
            // not applied.
            val miss = if (loose) {
                when {
                    !box.within(EDGE) -> GiftMiss.FRAME
                    panels.any { box.overlaps(it) } -> GiftMiss.PANELS
                    people.any { box.overlaps(it) } -> GiftMiss.FIGURES
                    else -> null
                }
            } else judge(panels, people, box)
            if (miss != null) return GiftFit(null, miss)
        }

        // Each part offset is tested on its own, and every failure is tallied by reason.
        val kept = ArrayList<GiftOffset>(piece.offsets.size)
        val misses = IntArray(GiftMiss.entries.size)
        for (offset in piece.offsets) {
            // Offsets blocked by the board count as framing misses.
            if (board != null && board.blocks(offset, piece.radius)) {
                misses[GiftMiss.FRAME.ordinal]++
                continue
            }
            val (cx, cz) = spot(view, x, z, offset)
            val miss = when {
                // Checks run in order: ground under the part's square, then framing, then judge,
                // then sight of the part's middle height.
                !covered(cx, cz, piece.radius) { tx, tz -> ground(reserved, grid, floor, tx, tz, piece.height) } -> GiftMiss.FLAT
                else -> {
                    val box = GiftBox()
                    when {
                        !view.frame(
                            box,
                            cx - piece.radius,
                            floor,
                            cz - piece.radius,
                            cx + piece.radius,
                            floor + piece.height,
                            cz + piece.radius,
                        ) -> GiftMiss.FRAME
                        else -> judge(panels, people, box) ?: if (sees(
                                cx,
                                floor + piece.height / 2.0,
                                cz,
                            ) ) null else GiftMiss.SIGHT
                    }
                }
            }
            if (miss != null) misses[miss.ordinal]++ else kept += offset
        }
        // Too few parts fit: report the most frequent reason.
        if (kept.size < piece.least) {
            return GiftFit(null, GiftMiss.entries.maxBy { misses[it.ordinal] })
        }
        // The returned piece is built by keep from only the offsets that passed.
        return GiftFit(piece.keep(kept), null)
    }

    private fun seen(
        view: GiftView,
        cell: GiftCell,
        piece: GiftPiece,
        sees: (x: Double, y: Double, z: Double) -> Boolean,
    ): Boolean {
        val board = piece.board
        // The centre sight check is skipped only for a board without a tree; such pieces rely on
        // boardSeen alone.
        if ((board == null || piece.tree != null) && !sees(cell.x + 0.5, cell.floor + 1.0, cell.z + 0.5)) return false
        if (board == null) return true
        return boardSeen(view, cell, board, sees)
    }

    /** Checks sight of several points along the board's far edge and of its middle. */
    private fun boardSeen(
        view: GiftView,
        cell: GiftCell,
        board: GiftBoard,
        sees: (x: Double, y: Double, z: Double) -> Boolean,
    ): Boolean {
        // Samples the edge at the board's centre and at 0.8 of its half-width to either side, a
        // fixed height above the floor.
        for (side in BOARD_SIGHT_SPREAD) {
            val (sx, sz) = spot(
                view,
                cell.x + 0.5,
                cell.z + 0.5,
                GiftOffset(board.toward + board.depth, board.lateral + board.half * side, 0.0),
            )
            if (!sees(sx, cell.floor + 0.35, sz)) return false
        }
        val (mx, mz) = spot(view, cell.x + 0.5, cell.z + 0.5, GiftOffset(board.toward, board.lateral, 0.0))
        return sees(mx, cell.floor + board.height * BOARD_SIGHT_MIDDLE, mz)
    }

    /** Every drawn element, without any placement or safety margin. */
    fun boxes(view: GiftView, scene: GiftScene): List<GiftBox> {
        // Uses the same geometry as fit but no checks; an element that fails to frame is left out
        // of the list.
        val x = scene.cell.x + 0.5
        val z = scene.cell.z + 0.5
        val floor = scene.cell.floor
        val piece = scene.piece
        return buildList(piece.offsets.size + 2) {
            piece.tree?.let {
                val box = GiftBox()
                if (view.frame(box, x - it.round, floor, z - it.round, x + it.round, floor + it.height, z + it.round)) add(
                    box,
                )
            }
            piece.board?.let {
                val (bx, bz) = spot(view, x, z, GiftOffset(it.toward, it.lateral, 0.0))
                val box = GiftBox()
                if (frameBoard(view, box, bx, floor, bz, it)) add(box)
            }
            for (offset in piece.offsets) {
                val (cx, cz) = spot(view, x, z, offset)
                val box = GiftBox()
                if (view.frame(box, cx - piece.radius, floor, cz - piece.radius, cx + piece.radius, floor + piece.height, cz + piece.radius)) add(
                    box,
                )
            }
        }
    }

    private fun samples(half: Double): DoubleArray {
        // Example: half 0.5 gives 4 steps and the samples -0.5, -0.25, 0, 0.25 and 0.5. A half of
        // zero still gives one step, so both samples are 0.
        val steps = ceil(half * 2.0 / FOOT_STEP).toInt().coerceAtLeast(1)
        return DoubleArray(steps + 1) { -half + half * 2.0 * it / steps }
    }

    /** Checks the ground at every block the square around (x, z) touches. */
    private inline fun covered(
        x: Double,
        z: Double,
        radius: Double,
        ground: (x: Double, z: Double) -> Boolean,
    ): Boolean {
        // Example: x 10.5 with radius 0.7 covers blocks 9 to 11, so three columns are checked at
        // their block centres.
        for (gx in floor(x - radius).toInt()..floor(x + radius).toInt()) {
            for (gz in floor(z - radius).toInt()..floor(z + radius).toInt()) {
                if (!ground(gx + 0.5, gz + 0.5)) return false
            }
        }
        return true
    }

    /** Checks the ground under the board at each of its turns toward the camera. */
    private inline fun footprint(
        view: GiftView,
        x: Double,
        z: Double,
        board: GiftBoard,
        ground: (x: Double, z: Double) -> Boolean,
    ): Boolean {
        // Horizontal vector from the board to the camera. Zero or NaN length fails, because no
        // facing can be derived from it.
        val dx = view.x - x
        val dz = view.z - z
        val horizontal = hypot(dx, dz)
        if (!(horizontal > 0.0)) return false
        for (degrees in BOARD_TURNS) {
            val theta = Math.toRadians(degrees.toDouble())
            // Rotates the camera direction by theta and normalises it to give the facing, while
            // (-fz, fx) is the across axis.
            val fx = (dx * cos(theta) - dz * sin(theta)) / horizontal
            val fz = (dx * sin(theta) + dz * cos(theta)) / horizontal
            // along runs from -depth to depth, so the checked footprint is twice the board's depth
            // long and twice its half-width wide.
            for (across in samples(board.half)) for (along in samples(board.depth)) {
                if (!ground(
                        x - fz * across + fx * along,
                        z + fx * across + fz * along,
                    ) ) return false
            }
        }
        return true
    }

    /** Frames the board's corners at each of its turns into `box`. */
    private fun frameBoard(view: GiftView, box: GiftBox, x: Double, floor: Double, z: Double, board: GiftBoard): Boolean {
        // Projects a vertical edge at each of the four corners for every turn and unions them into
        // box; if any edge fails to frame, the whole board fails.
        val edge = GiftBox()
        val dx = view.x - x
        val dz = view.z - z
        val horizontal = hypot(dx, dz)
        if (!(horizontal > 0.0)) return false
        for (degrees in BOARD_TURNS) {
            val theta = Math.toRadians(degrees.toDouble())
            val fx = (dx * cos(theta) - dz * sin(theta)) / horizontal
            val fz = (dx * sin(theta) + dz * cos(theta)) / horizontal
            for (across in doubleArrayOf(-board.half, board.half)) {
                for (along in doubleArrayOf(-board.depth, board.depth)) {
                    val px = x - fz * across + fx * along
                    val pz = z + fx * across + fz * along
                    // edge is cleared for each corner so that box grows only through include.
                    edge.clear()
                    if (!view.frame(edge, px, floor, pz, px, floor + board.height, pz)) return false
                    box.include(edge)
                }
            }
        }
        return true
    }

    private fun ground(
        reserved: Set<Long>,
        grid: Map<Long, GiftCell>,
        floor: Double,
        x: Double,
        z: Double,
        need: Double,
    ): Boolean {
        val cx = floor(x).toInt()
        val cz = floor(z).toInt()
        // A point fails on a reserved block, a block missing from the grid, a sunk block, a floor
        // off by FLAT or more, or room below need.
        if (key(cx, cz) in reserved) return false
        val under = grid[key(cx, cz)] ?: return false
        return !under.sunk && abs(under.floor - floor) < FLAT && under.room >= need
    }

    /**
     * Reasons are checked in a fixed order, so a box that is both off-frame and over a panel
     * reports FRAME.
     */
    private fun judge(panels: List<GiftBox>, figures: List<GiftBox>, box: GiftBox): GiftMiss? = when {
        !box.within(EDGE) || box.top > TOP -> GiftMiss.FRAME
        panels.any { box.overlaps(it) } -> GiftMiss.PANELS
        figures.any { box.overlaps(it) } -> GiftMiss.FIGURES
        else -> null
    }
}
