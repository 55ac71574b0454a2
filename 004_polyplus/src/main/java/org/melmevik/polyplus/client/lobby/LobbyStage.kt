/*
 * Chooses and stores a camera framing for a group of standing figures in a block world, along with
 * where each figure stands and which way it faces. build scans standable, open spots around an
 * anchor and tries every heading and shot there with a quick party sketch. It then re-solves the
 * best-scoring frames with a full fill and passes the winner to finish, which adds lantern posts,
 * a crane start and a background crowd. restore repeats one solve from the values toTag saved. A
 * Solver made once per call holds the level and caches stand, headroom and walk results for every
 * frame in that call, while placement is tested both in world space (Frame) and in projected
 * screen pixels (Figure, Box).
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_28786548
import net.minecraft.unmapped.C_32594356
import net.minecraft.unmapped.C_46108969
import net.minecraft.unmapped.C_74087615
import net.minecraft.unmapped.C_94584382
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * A framed spot: what the camera looks at and the players around it.
 * [toTag] stores only the spot, heading, pitch, distance and interior flag; [restore] re-solves the rest.
 */
data class LobbyStage(
    /** Centre of the spot the layout was built around. */
    val anchor: C_94584382,
    /** The focal point the camera looks at. */
    val aim: C_94584382,
    /** Camera look direction. */
    val yaw: Float,
    val pitch: Float,
    val distance: Double,
    val slots: List<LobbySlot>,
    /** Lantern post cells along the shot; empty for interiors. */
    val lanterns: List<C_32594356>,
    /** Crane start: orbit offset and distance the camera eases in from. */
    val craneOrbit: Double,
    val craneDistance: Double,
    /** Composition quality; higher is better. */
    val quality: Double,
    /** The spot the layout was built around. */
    val spot: C_32594356,
    val heading: Double,
    /** Crowd standing behind the party. */
    val background: List<LobbySlot> = emptyList(),
    /** Pitch the crane starts from. */
    val cranePitch: Double = 46.0,
    /** Enclosed frame: interior shots and headroom rules apply. */
    val interior: Boolean = false,
) {
    /** Horizontal forward direction of the camera yaw. */
    fun forward(): C_94584382 {
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, about 0); pitch is ignored, so the vector
        // stays level.
        val r = Math.toRadians(yaw.toDouble())
        return C_94584382(-sin(r), 0.0, cos(r))
    }

    /**
     * Derived only from forward(), so it also ignores pitch.
     */
    fun right(): C_94584382 = forward().let { C_94584382(-it.f_88390642, 0.0, it.f_96140729) }

    /** The camera position this framing produces. */
    fun camera(): C_94584382 {
        // The look vector has unit length for any yaw and pitch, so the offset scaled by distance
        // is exactly distance long; a positive pitch makes its vertical part negative.
        val yRad = Math.toRadians(yaw.toDouble())
        val pRad = Math.toRadians(pitch.toDouble())
        val look = C_94584382(
            -sin(yRad) * cos(pRad),
            -sin(pRad),
            cos(yRad) * cos(pRad),
        )
        return aim.m_70240096(look.scale(distance))
    }

    /**
     * Close portrait angle around the player's head: the first orbit/pitch pair whose camera
     * has a clear line of sight to the head, else the stage's own angles.
     */
    fun portraitShot(level: C_46108969): LobbyShot {
        // The first slot is the player, as solve builds it; the head target is its position offset
        // vertically by PORTRAIT_HEAD.
        val target = slots.first().pos.m_88858529(0.0, PORTRAIT_HEAD, 0.0)
        // Tries 8 orbits by 4 pitches, 32 angles in list order, so small orbits and low pitches
        // win when several angles are clear.
        for (dx in PORTRAIT_ORBITS) {
            for (pitch in PORTRAIT_PITCHES) {
                val angle = Math.toRadians((yaw + dx).toDouble())
                val rad = Math.toRadians(pitch.toDouble())
                val dir = C_94584382(sin(angle) * cos(rad), sin(rad), -cos(angle) * cos(rad))
                val camera = target.m_88217972(dir.scale(PORTRAIT_REACH))
                // Accepts the angle only if the ray from the candidate camera to the head runs at
                // least 8.75 of its 9 blocks, allowing 0.25 of slack.
                if (LobbyStage.reach(level, camera, target) >= PORTRAIT_REACH - 0.25) {
                    return LobbyShot(yaw + dx, pitch)
                }
            }
        }
        // No clear angle: falls back to the framing's own yaw and pitch with no orbit.
        return LobbyShot(yaw, pitch)
    }

    /**
     * Writes only what restore needs; the party, crowd, lanterns and crane are rebuilt from these
     * values, so they can come out differently if the level has changed. The interior key is
     * written only when true, and restore treats a missing key as exterior.
     */
    fun toTag(): C_74087615 = C_74087615().apply {
        m_91884657("spot", intArrayOf(spot.m_32364273(), spot.m_62825721(), spot.m_23514936()))
        m_66750483("heading", heading)
        m_72136054("pitch", pitch)
        m_66750483("distance", distance)
        if (interior) m_41884431("interior", 1)
    }

    /** Per-level solve state: shot table plus caches for standing, headroom and walkable areas. */
    private class Solver(val level: C_46108969, val interior: Boolean = false) {
        /**
         * Exterior frames scale the party against the first entry of SHOTS; interior frames use
         * INTERIOR_BASE, which is not one of INTERIOR_SHOTS, so every interior shot is scaled
         * against it.
         */
        val shots = if (interior) INTERIOR_SHOTS else SHOTS
        val base = if (interior) INTERIOR_BASE else SHOTS.first()
        /**
         * Each cache is keyed by the packed cell position and lasts as long as this Solver, which
         * build and restore create once per call; a block change during the call is not seen by
         * cached entries.
         */
        private val standing = HashMap<Long, Boolean>()
        private val open = HashMap<Long, Boolean>()
        private val walkable = HashMap<Long, Set<Long>>()

        // Memoised stand test with firm ground.
        fun canStand(pos: C_32594356): Boolean =
            standing.getOrPut(pos.asLong()) { LobbyStage.canStand(level, pos) && LobbyStage.firmGround(level, pos) }

        /** First standable cell in the column: top-down outdoors, nearest-first indoors; else null. */
        fun surface(near: C_32594356, above: Int, below: Int): C_32594356? {
            // Outdoors, with above=1 and below=1, the order is +1, 0, -1, so the highest standable
            // cell wins. Indoors, cells sort by distance and then sign, giving 0, -1, +1, so the
            // nearest cell wins and the lower cell wins ties.
            for (dy in if (interior) (-below..above).sortedWith(compareBy({ abs(it) }, { it }))
            else (above downTo -below)) {
                val p = near.offset(0, dy, 0)
                if (canStand(p)) return p
            }
            return null
        }

        /**
         * Exterior standing requires the column above to be air up to the sky check. Interior
         * probes only need the headroom above the body to be clear.
         */
        fun open(pos: C_32594356): Boolean = open.getOrPut(pos.asLong()) {
            // Interior needs cells 2 and 3 above to have no collision shape and no fluid; exterior
            // needs every cell from 2 to 24 above to be air. Both modes share one cache, which
            // holds because interior is fixed for each Solver.
            if (interior) (2..INTERIOR_HEADROOM).all { LobbyStage.clear(level, pos.above(it)) }
            else (2..SKY_CHECK).all { level.m_77852500(pos.above(it)).isAir() }
        }

        /**
         * Stable, supported footing: no stairs, wide ground, no light source in the feet cell,
         * a passable head cell and enough standable neighbours.
         */
        fun settled(cell: C_32594356, loose: Boolean): Boolean {
            // Rejects ground whose collision shape spans less than 0.6 of a block along either of
            // the two measured axes, such as a thin post.
            val below = cell.below()
            val ground = level.m_77852500(below)
            if (ground.`is`(LobbyBlockTags.STAIRS)) return false
            val top = ground.getCollisionShape(level, below)
            if (top.max(C_28786548.C_08529626.f_01109032) - top.min(C_28786548.C_08529626.f_01109032) < WIDE_GROUND) return false
            if (top.max(C_28786548.C_08529626.f_96017453) - top.min(C_28786548.C_08529626.f_96017453) < WIDE_GROUND) return false
            val head = level.m_77852500(cell.above())
            // A light-emitting block in the feet cell fails, and so does a head cell that is
            // neither air nor replaceable.
            if (level.m_77852500(cell).getLightEmission() > 0) return false
            if (!(head.isAir() || head.canBeReplaced())) return false
            // Counts the directions in this set whose neighbour has a standable surface within one
            // block up or down: firm placement needs 3, loose placement 2.
            val cardinals = C_28786548.C_48670619.f_63668067
            return cardinals.count { surface(cell.relative(it), 1, 1) != null } >=
                    if (loose) LOOSE_SUPPORT else FIRM_SUPPORT
        }

        /** Cells reachable by walking from the spot. */
        fun walkable(spot: C_32594356): Set<Long> = walkable.getOrPut(spot.asLong()) { flood(spot) }

        /** The reachable cell nearest a waypoint, searching up and down. */
        fun ground(near: C_32594356, rise: Int, reachable: Set<Long>): C_32594356? {
            // Search order is 0, +1, -1, +2, -2 and so on up to rise, so the closest height wins
            // and upward wins ties. Only cells in the flood set count, so every result is walkable
            // from the spot.
            for (dy in 0..rise) {
                near.above(dy).let { if (it.asLong() in reachable) return it }
                near.below(dy).let { if (it.asLong() in reachable) return it }
            }
            return null
        }

        private fun flood(spot: C_32594356): Set<Long> {
            // Breadth-first from the spot; the spot itself is counted even when it is not
            // standable.
            val found = hashSetOf(spot.asLong())
            val frontier = ArrayDeque(listOf(spot))
            // Bounded flood fill by cell count and horizontal reach.
            while (frontier.isNotEmpty() && found.size < WALK_CELLS) {
                // Stops once 9000 cells are found or the frontier empties; cells farther than 46
                // blocks from the spot on the two measured axes are never entered.
                val cell = frontier.removeFirst()
                for (d in C_28786548.C_48670619.f_63668067) {
                    val next = cell.relative(d)
                    if (hypot(
                            (next.m_32364273() - spot.m_32364273()).toDouble(),
                            (next.m_23514936() - spot.m_23514936()).toDouble(),
                        ) > WALK_REACH
                    ) continue
                    // Step flat, up or down one block onto the first standable cell.
                    listOf(next, next.above(), next.below()).firstOrNull { canStand(it) }?.let {
                        // found.add returns false for a cell already seen, so each cell enters the
                        // frontier only once.
                        if (found.add(it.asLong())) frontier.add(it)
                    }
                }
            }
            return found
        }
    }

    /** Axis-aligned screen area in pixels. */
    private class Box(val left: Double, val top: Double, val right: Double, val bottom: Double) {
        /**
         * Comparisons are strict, so boxes that only share an edge do not hit.
         */
        fun hits(other: Box): Boolean = left < other.right && right > other.left &&
            top < other.bottom && bottom > other.top

        fun grown(margin: Double): Box = Box(left - margin, top - margin, right + margin, bottom + margin)

        /** Widened sideways by the interface sway allowance. */
        fun swayed(): Box = Box(left - SWAY_PIXELS, top, right + SWAY_PIXELS, bottom)
    }

    /** Screen boxes of one standing player: body, head and name label. */
    private class Figure(val body: Box, val head: Box, val label: Box) {
        /**
         * Runs from the label's top to the body's bottom and spans whichever of body or label
         * reaches farther on each side; it is used only for the screen-side test.
         */
        val whole = Box(minOf(body.left, label.left), label.top, maxOf(body.right, label.right), body.bottom)
        /**
         * The label against the other's label is padded by 4 pixels, and each head is checked
         * against the other's label in both directions.
         */
        fun clashes(other: Figure): Boolean = body.hits(other.body) ||
            label.hits(other.label.grown(TAG_GAP)) || label.hits(other.head) || head.hits(other.label)
    }

    /** World-space geometry of one shot around a spot: heading, pitch and the party's spread. */
    private class Frame(
        val spot: C_32594356,
        val heading: Double,
        val pitchDegrees: Double,
        val distance: Double,
        base: Pair<Double, Double> = SHOTS.first(),
    ) {
        /**
         * Heading is in radians, as build passes 2π·i/24; heading 0 gives forwardX 0 and forwardZ
         * 1.
         */
        val forwardX = sin(heading)
        val forwardZ = cos(heading)
        val pitch = Math.toRadians(pitchDegrees)
        /**
         * spread scales lateral offsets by distance over the base distance, and rows also corrects
         * depth for pitch so a steeper shot packs rows closer. With base (16°, 18.5), shot (20°,
         * 18.5) gives spread 1.0 and rows 1.0·sin16°/sin20° ≈ 0.81; shot (16°, 22) gives spread
         * and rows ≈ 1.19.
         */
        val spread = distance / base.second
        val rows = spread * sin(Math.toRadians(base.first)) / sin(pitch)
        /**
         * Rotates lateral and depth by heading around the spot's cell centre; at heading 0 lateral
         * adds to the first argument and depth to the third, and y passes through unchanged.
         */
        fun project(lateral: Double, depth: Double, y: Double) = C_94584382(
            spot.m_32364273() + 0.5 + forwardZ * lateral + forwardX * depth, y,
            spot.m_23514936() + 0.5 - forwardX * lateral + forwardZ * depth,
        )

        /**
         * Layout offsets from PARTY_SPOTS are in base-shot units; this scales them to the current
         * shot.
         */
        fun member(lateral: Double, depth: Double, y: Double) =
            project(lateral * spread, depth * rows, y)

        /**
         * The focal point is 1 lateral and 2 deep from the spot centre, 2.4 above the given floor,
         * and is not scaled by spread.
         */
        fun aim(floorY: Double) = project(AIM_LATERAL, AIM_SHIFT, floorY + AIM_HEIGHT)

        /**
         * The offset has length distance for any pitch: the backward horizontal part is
         * cos(pitch)·distance and the vertical part is sin(pitch)·distance.
         */
        fun camera(aim: C_94584382): C_94584382 = aim.m_88858529(
            -forwardX * cos(pitch) * distance,
            sin(pitch) * distance,
            -forwardZ * cos(pitch) * distance,
        )

        /** Distance along the shot axis. */
        fun depthOf(cell: C_32594356): Double =
            (cell.m_32364273() - spot.m_32364273()) * forwardX +
                (cell.m_23514936() - spot.m_23514936()) * forwardZ
    }

    /**
     * bonus is kept separate so it can be added again after the full re-solve, whose quality does
     * not include it.
     */
    private class Candidate(val frame: Frame, val quality: Double, val bonus: Double)

    /** The party being placed for one frame and view. */
    private class Gathering(
        val solver: Solver, val frame: Frame, val view: LobbyEntrance.View,
        val reachable: Set<Long>,
    ) {
        private val level = solver.level
        /**
         * cells and figures stay in step through add(); index 0 is the player, the reference for
         * height steps and fill.
         */
        val cells = ArrayList<C_32594356>(PARTY_MAX)
        private val figures = ArrayList<Figure>(PARTY_MAX)
        /**
         * The first cell needs only an open column. Each later cell also needs 1.7 blocks of
         * spacing, a depth along the shot of at least -0.75 from the spot, a feet-height
         * difference from the first cell of at most 1.6 (2.1 when loose), and settled footing.
         */
        fun fits(cell: C_32594356, loose: Boolean): Boolean {
            val feet = feetOf(level, cell)
            val anchor = cells.firstOrNull()
            if (anchor == null) {
                if (!solver.open(cell)) return false
            } else {
                // Loose placement only needs headroom; firm placement needs the open column.
                if (loose && !level.m_77852500(cell.above(2)).isAir()) return false
                if (loose || solver.open(cell)) {
                    if (cells.any { planar(it, cell) < PARTY_SPACE } ||
                        frame.depthOf(cell) < FRONT_LIMIT
                    ) return false
                    val step = abs(feet.f_95060918 - feetOf(level, anchor).f_95060918)
                    if (step > if (loose) LOOSE_RISE else PARTY_RISE) return false
                    if (!solver.settled(cell, loose)) return false
                } else return false
            }
            // Every cell, the first included, must also keep clear of the screen sides and
            // interface boxes, overlap no placed figure, and have all sight points visible from
            // the camera.
            val figure = figure(view, feet)
            return !underInterface(figure) && figures.none { figure.clashes(it) } &&
                    seen(level, view, feet)
        }

        fun add(cell: C_32594356) {
            cells.add(cell)
            figures.add(figure(view, feetOf(level, cell)))
        }

        /** Places a member near its layout offset, searching the surrounding cells. */
        fun place(lateral: Double, depth: Double): C_32594356? {
            // The target cell is taken at the spot's own height; ground() then looks up to 3
            // blocks above or below, among walkable cells only.
            val near = LobbyCompat.blockAt(frame.member(lateral, depth, frame.spot.m_62825721().toDouble()))
            // Checks up to 25 columns (rings 0 to 2) and adds the first fitting cell.
            return spiral(SLOT_SEARCH) { dx, dz ->
                solver.ground(near.offset(dx, 0, dz), SLOT_RISE, reachable)?.takeIf { fits(it, false) }
            }?.also(::add)
        }

        /** Packs free ground around the player, nearest first. */
        fun fill(loose: Boolean) {
            // Candidates come from a 19×19 square of columns around the player, at most one ground
            // cell each, ranked by horizontal distance. Cells already in the party fail fits on
            // spacing, the player's own cell included.
            val player = cells.first()
            val ranked = ArrayList<C_32594356>()
            for (dx in -FILL_REACH until FILL_REACH + 1)
                for (dz in -FILL_REACH until FILL_REACH + 1)
                    solver.ground(player.offset(dx, 0, dz), SLOT_RISE, reachable)?.let(ranked::add)
            for (cell in ranked.sortedBy { planar(it, player) }) {
                // Stops at 9 members; solve calls fill(false) and then fill(true), so the loose
                // pass only uses places the firm pass left.
                if (cells.size >= PARTY_MAX) return
                if (fits(cell, loose)) add(cell)
            }
        }

        /**
         * Nearest-neighbour chain from the player: the join cost adds planar distance, height
         * steps and a penalty for crowding a row at the same depth.
         */
        fun feet(): List<C_94584382> {
            // The join cost measures distance to the player, not to the last chained cell. The row
            // term counts chained cells within 1.8 of the candidate's depth and charges 2.5 for
            // each beyond the first. For example, a cell 3 blocks away and 1 block higher with two
            // chained row-mates costs 3 + 0.8 + 2.5 = 6.3.
            val player = cells.first()
            val rest = cells.drop(1).toMutableList()
            val chain = ArrayList<C_32594356>(rest.size)
            while (rest.isNotEmpty()) {
                val next = rest.minBy { cell ->
                    val row = chain.count { abs(frame.depthOf(it) - frame.depthOf(cell)) < ROW_DEPTH }
                    planar(cell, player) +
                        abs(cell.m_62825721() - player.m_62825721()) * STEP_COST +
                        (row - 1).coerceAtLeast(0) * ROW_COST
                }
                rest.remove(next)
                chain.add(next)
            }
            // Lists the player first, then the chain, as feet positions at the measured floor
            // height.
            return (listOf(player) + chain).map { feetOf(level, it) }
        }
    }

    /**
     * Lengths are in blocks and angles in degrees unless noted; screen values are pixels of a
     * 1920×1080 frame.
     */
    companion object {
        private const val AIM_HEIGHT = 2.4
        private const val AIM_SHIFT = 2.0
        private const val AIM_LATERAL = 1.0
        /**
         * 24 headings, 15° apart.
         */
        private const val YAW_CANDIDATES = 24
        private const val BACKDROP_REACH = 72.0
        /**
         * With radius 18 and step 2, openSpots checks a 19×19 grid of 361 columns.
         */
        private const val SPOT_SEARCH_RADIUS = 18
        private const val SPOT_STEP = 2
        private const val OPEN_AREA_RADIUS = 6
        private const val TOP_SPOTS = 16
        private const val ANCHOR_DISTANCE_COST = 0.3
        private const val PORTRAIT_HEAD = 1.4
        private const val PORTRAIT_REACH = 9.0
        private const val SLOT_SEARCH = 2
        private const val SLOT_RISE = 3
        /**
         * In build, a frame is dropped unless the first 4 layout spots place; the party is capped
         * at 9, the length of PARTY_SPOTS.
         */
        private const val PARTY_MIN = 4
        private const val PARTY_MAX = 9
        private const val CROWD_MAX = 6
        private const val CROWD_GAP = 3.5
        private const val CROWD_REACH = 12
        private const val CROWD_WIDTH = 14
        private const val CROWD_SEARCH = 2
        private const val CROWD_RISE = 4
        private const val CROWD_SPACE = 3.0
        private const val CROWD_TURN = 0.45f
        /** Cap on ranked spare cells tested for the crowd. */
        private const val CROWD_TRIES = 500
        /**
         * Label box width in pixels, centred on the label point.
         */
        private const val PARTY_LABEL_WIDTH = 165.0
        private const val PARTY_SPACE = 1.7
        private const val PARTY_RISE = 1.6
        private const val LOOSE_RISE = 2.1
        private const val STEP_COST = 0.8
        private const val ROW_DEPTH = 1.8
        private const val ROW_COST = 2.5
        private const val FRONT_LIMIT = -0.75
        private const val WIDE_GROUND = 0.6
        private const val FIRM_SUPPORT = 3
        private const val LOOSE_SUPPORT = 2
        private const val FILL_REACH = 9
        private const val TURN_IN = 0.30f
        private const val TAG_GAP = 4.0
        /**
         * Each placed member adds 7 to quality, which outweighs 5 blocks of layout movement at 1.4
         * per block.
         */
        private const val PARTY_WEIGHT = 7.0
        /** Ranked candidate frames the final pass builds fully (fill included). */
        private const val FINAL_FRAMES = 30
        private const val SHOT_DISTANCE_COST = 1.6
        private const val SHOT_PITCH_COST = 0.5
        private const val DRIFT_COST = 1.4
        private const val RISE_COST = 1.1
        private const val SCREEN_WIDTH = 1920.0
        private const val SCREEN_HEIGHT = 1080.0
        private const val LABEL_HEIGHT = 40.0
        private const val BODY_WIDTH = 0.9
        private const val HEAD_HEIGHT = 1.9
        private const val HEAD_SIZE = 0.55
        private const val LABEL_LIFT = 2.22
        private const val SWAY_PIXELS = 26.0
        private const val BACKDROP_WEIGHT = 40.0
        private const val BLOCKED_NEAR_COST = 9.0
        private const val OPEN_WEIGHT = 0.12
        /**
         * Used by viewOf together with ASPECT 16/9, which matches SCREEN_WIDTH over SCREEN_HEIGHT.
         */
        const val CAMERA_FOV = 34.0
        private const val ASPECT = 16.0 / 9.0
        private const val VISIBLE_SLACK = 0.45
        private const val LANTERN_GAP = 1.6
        private const val POST_HEIGHT = 3.0
        /**
         * Equal to the data class's default cranePitch.
         */
        const val CRANE_PITCH = 46.0
        private const val CRANE_SAMPLES = 24
        private const val CRANE_MARGIN = 1.5
        private const val SKY_CHECK = 24
        private const val SKY_RADIUS = 5
        private const val MIN_SKY_SHARE = 0.7
        private const val WALK_REACH = 46.0
        private const val WALK_CELLS = 9000
        private const val FOREGROUND_SHARE = 0.62
        private const val MAX_LEAF_SHARE = 0.3
        private const val MAX_NEAR_SHARE = 0.35
        private const val GROUND_RAY = -0.4
        private const val INTERIOR_HEADROOM = 3
        private const val INTERIOR_FOREGROUND_SHARE = 0.45
        private const val INTERIOR_NEAR_SHARE = 0.6

        private val PORTRAIT_ORBITS = listOf(8.0f, -8.0f, 20.0f, -20.0f, 34.0f, -34.0f, 50.0f, -50.0f)
        private val PORTRAIT_PITCHES = listOf(5.0f, 9.0f, 14.0f, 20.0f)

        // (pitch, distance) pairs; the first is the reference shot.
        private val SHOTS = listOf(
            16.0 to 18.5, 20.0 to 18.5, 12.0 to 20.5, 24.0 to 17.0, 16.0 to 22.0,
        )

        /**
         * Interior shots are closer and flatter than SHOTS.
         */
        private val INTERIOR_SHOTS = listOf(
            10.0 to 10.5, 8.0 to 9.0, 14.0 to 12.0, 6.0 to 8.0, 12.0 to 14.0,
        )
        private val INTERIOR_BASE = 10.0 to 14.0

        /**
         * The crane tries reaches from farthest to nearest and, for each reach, orbits in list
         * order: 20 pairs in all.
         */
        private val CRANE_REACH = listOf(46.0, 38.0, 30.0, 24.0)
        private val CRANE_ORBITS = listOf(38.0, -38.0, 22.0, -22.0, 0.0)
        /**
         * (lateral, height) pairs on a body; lateral runs along the view's right vector, and all
         * seven must be visible.
         */
        private val SIGHT_POINTS = listOf(0.0 to 1.75, -0.3 to 1.3, 0.3 to 1.3, 0.0 to 0.8, -0.25 to 0.15, 0.25 to 0.15, 0.0 to 0.04)
        // Screen-space ray grid (x, y in view units) used to score the backdrop.
        private val BACKDROP_RAYS: List<Pair<Double, Double>> = buildList {
            // Three rows of five, plus a bottom row of three, make 18 rays; rows with y above -0.4
            // count as raised, which gives 15 raised rays.
            for (y in doubleArrayOf(0.75, 0.35, -0.05)) for (x in doubleArrayOf(-0.8, -0.4, 0.0, 0.4, 0.8)) add(x to y)
            for (x in doubleArrayOf(-0.5, 0.0, 0.5)) add(x to -0.45)
        }

        // Screen areas covered by persistent interface elements.
        private val PERSISTENT_UI = listOf(
            Box(0.0, 0.0, SCREEN_WIDTH, 84.0),
            Box(1760.0, 84.0, SCREEN_WIDTH, 142.0),
            Box(0.0, 750.0, 456.0, SCREEN_HEIGHT),
            Box(0.0, 950.0, SCREEN_WIDTH, SCREEN_HEIGHT),
            Box(1454.0, 626.0, SCREEN_WIDTH, SCREEN_HEIGHT),
        )

        /**
         * (lateral, depth) in base-shot units, in placement priority; entry 0 is the player at the
         * spot itself.
         */
        private val PARTY_SPOTS = listOf(
            0.0 to 0.0, 2.2 to 0.5, -2.1 to 0.9, 1.2 to 2.7, -1.25 to 3.1,
            4.3 to 2.0, 2.8 to 5.0, -2.7 to 5.3, 0.1 to 5.6,
        )
        /**
         * (lateral, depth) measured from the crowd line rather than the spot, and not scaled by
         * spread.
         */
        private val CROWD_SPOTS = listOf(
            -4.5 to 0.5, 5.0 to 1.5, -9.0 to 2.5, 9.5 to 0.5,
            0.5 to 4.0, -6.0 to 6.0, 6.5 to 6.5,
        )
        /**
         * (lateral, depth) from the spot, not scaled by spread.
         */
        private val LANTERN_OFFSETS = listOf(
            -7.0 to 1.0, 7.5 to 0.5, -5.0 to 4.4, 6.0 to 5.0, -9.0 to 7.5, 8.5 to 8.0,
        )

        /**
         * Search open spots around the anchor, score every heading and shot there, then fully
         * solve the best candidates and finish the winner.
         */
        fun build(level: C_46108969, anchor: C_32594356, interior: Boolean = false): LobbyStage? {
            // One Solver serves the whole call, so stand, headroom and flood results are reused
            // across up to 16 spots, 24 headings and 5 shots: up to 1920 sketch solves.
            val solver = Solver(level, interior)
            val candidates = ArrayList<Candidate>()
            for ((spot, area) in openSpots(solver, anchor)) {
                // Each block the spot lies from the anchor costs 0.3, and each open column adds
                // 0.12. For example, 169 open columns at 10 blocks away give 20.28 − 3.0 = 17.28.
                val drift = hypot(
                    (spot.m_32364273() - anchor.m_32364273()).toDouble(),
                    (spot.m_23514936() - anchor.m_23514936()).toDouble(),
                ) * ANCHOR_DISTANCE_COST
                for (i in 0 until YAW_CANDIDATES) {
                    val heading = Math.PI * 2.0 * i / YAW_CANDIDATES
                    for ((pitch, distance) in solver.shots) {
                        val frame = Frame(spot, heading, pitch, distance, solver.base)
                        // Sketch pass: complete=false skips fill, and any frame whose first four
                        // spots fail is dropped.
                        val screen = solve(solver, frame, PARTY_MIN, false) ?: continue
                        val bonus = area * OPEN_WEIGHT - drift
                        candidates.add(Candidate(frame, screen.quality + bonus, bonus))
                    }
                }
            }
            // Only the 30 best sketches are re-solved with fill. The re-solve recomputes quality
            // from scratch, so the candidate's bonus is added again before the highest is picked.
            // The result is null when no frame survives.
            return candidates.sortedByDescending { it.quality }.take(FINAL_FRAMES)
                .mapNotNull { candidate -> solve(solver, candidate.frame, PARTY_MIN, true)
                    ?.let { it.copy(quality = it.quality + candidate.bonus) } }
                .maxByOrNull { it.quality }
                ?.let { finish(solver, it) }
        }

        /** Re-solve a stored layout from its spot, heading, pitch and distance. */
        fun restore(level: C_46108969, tag: C_74087615): LobbyStage? {
            // A tag without the spot array gives null; a missing heading, pitch or distance falls
            // back to 0, 16 and 18.5, the reference exterior shot.
            val cell = optIntArray(tag, "spot") ?: return null
            val interior = optByte(tag, "interior")?.toInt() == 1
            val solver = Solver(level, interior)
            val frame = Frame(
                spot = C_32594356(cell[0], cell[1], cell[2]),
                heading = getDoubleOr(tag, "heading", 0.0),
                pitchDegrees = getFloatOr(tag, "pitch", 16.0f).toDouble(),
                distance = getDoubleOr(tag, "distance", 18.5),
                base = solver.base,
            )
            // Requires only the player's spot to fit, and fills the party fully.
            return solve(solver, frame, 1, true)?.let { finish(solver, it) }
        }

        /**
         * Solve one framing: poses for as many spots (in priority order) as the street yields.
         */
        private fun solve(
            solver: Solver,
            frame: Frame,
            required: Int,
            complete: Boolean,
        ): LobbyStage? {
            val level = solver.level
            val spot = frame.spot
            val sketchAim = frame.aim(spot.m_62825721().toDouble())
            val sketchCamera = frame.camera(sketchAim)
            // A camera position that fails clearAir ends the frame before any placement.
            if (!clearAir(level, sketchCamera)) return null

            // Sketch the party from a provisional aim, then re-fit it around the measured floor.
            val reachable = solver.walkable(spot)
            // The sketch view uses an aim based on the spot's height; the cells found here are
            // checked again below against the view from the measured floor.
            val sketch = Gathering(solver, frame, viewOf(frame, sketchCamera), reachable)
            var movement = 0.0
            // Tries all nine layout spots: failing one of the first `required` aborts, and later
            // failures are skipped.
            for ((i, pick) in PARTY_SPOTS.withIndex()) {
                val placed = sketch.place(pick.first, pick.second)
                if (placed == null) { if (i < required) return null; continue }
                val wanted = frame.member(pick.first, pick.second, 0.0)
                // movement totals the horizontal gap between each placed cell centre and its
                // scaled layout target; quality later charges it at 1.4 per block.
                movement += hypot(placed.m_32364273() + 0.5 - wanted.f_96140729, placed.m_23514936() + 0.5 - wanted.f_88390642)
            }
            // The floor is the mean feet height of up to the first four placed cells; with
            // required ≥ 1 the first cell is always placed, so the mean has at least one term.
            val floor = sketch.cells.take(PARTY_MIN).map { feetOf(level, it).f_95060918 }.average()
            val aim = frame.aim(floor)
            val camera = frame.camera(aim)
            if (!clearAir(level, camera)) return null
            val view = viewOf(frame, camera)

            // Keeps, in order, the sketch cells that still fit the final view; losing one of the
            // first `required` rejects the frame.
            val gathering = Gathering(solver, frame, view, reachable)
            for ((i, cell) in sketch.cells.withIndex()) {
                if (gathering.fits(cell, false)) gathering.add(cell)
                else if (i < required) return null
            }
            // Firm fill first, then loose fill for any remaining places.
            if (complete) {
                gathering.fill(false)
                gathering.fill(true)
            }

            // A null backdrop rejects the frame.
            val backdrop = backdrop(level, view, frame.distance, solver.interior) ?: return null
            val feet = gathering.feet()
            val player = feet.first()
            val slots = feet.mapIndexed { i, pos ->
                // The player faces the camera; the others turn partly toward the player.
                val axis = lookYaw(pos, camera)
                // Others turn toward the player by 0.30 of the wrapped difference; with the camera
                // direction at 0° and the player at 40°, the result is 12°.
                LobbySlot(
                    pos,
                    if (i == 0) axis else axis + LobbyMth.wrapDegrees(lookYaw(pos, player) - axis) * TURN_IN,
                )
            }
            // rise sums each member's absolute height difference from the floor mean.
            val rise = feet.sumOf { abs(it.f_95060918 - floor) }
            // Measures the shot against the mode's first shot; for example, exterior (12°, 20.5)
            // costs 2·1.6 + 4·0.5 = 5.2.
            val shotRefit = solver.shots.first().let {
                abs(frame.distance - it.second) * SHOT_DISTANCE_COST +
                    abs(frame.pitchDegrees - it.first) * SHOT_PITCH_COST
            }
            // quality = 40·backdrop − 1.4·movement − 1.1·rise + 7·members − shotRefit.
            val quality = backdrop * BACKDROP_WEIGHT - movement * DRIFT_COST - rise * RISE_COST +
                feet.size * PARTY_WEIGHT - shotRefit
            // Lanterns, crane and background start at neutral values here, and finish fills them
            // in.
            return LobbyStage(
                anchor = C_94584382(spot.m_32364273() + 0.5, spot.m_62825721().toDouble(), spot.m_23514936() + 0.5),
                aim = aim,
                yaw = yawOf(frame).toFloat(),
                pitch = frame.pitchDegrees.toFloat(),
                distance = frame.distance,
                slots = slots,
                lanterns = emptyList(),
                craneOrbit = 0.0,
                craneDistance = frame.distance,
                quality = quality,
                spot = spot,
                heading = frame.heading,
                interior = solver.interior,
            )
        }

        /**
         * heading 0 gives yaw 0; heading π/2 gives −90°, and forward() at −90° returns (1, 0, 0),
         * matching forwardX 1 and forwardZ 0.
         */
        private fun yawOf(frame: Frame): Double =
            Math.toDegrees(atan2(-frame.forwardX, frame.forwardZ))

        private fun viewOf(frame: Frame, camera: C_94584382): LobbyEntrance.View =
            LobbyEntrance.view(camera, yawOf(frame), frame.pitchDegrees, CAMERA_FOV.toFloat(), ASPECT)

        /**
         * Cell centre on the two horizontal axes, with the height taken from floor().
         */
        private fun feetOf(level: C_46108969, cell: C_32594356): C_94584382 =
            C_94584382(cell.m_32364273() + 0.5, floor(level, cell), cell.m_23514936() + 0.5)

        /** Expanding square ring search. */
        private inline fun <T : Any> spiral(reach: Int, visit: (Int, Int) -> T?): T? {
            // Rings of growing square radius: r=0 yields one cell, r=1 eight and r=2 sixteen. Each
            // pass scans the whole square, skips inner cells, and returns the first non-null
            // visit.
            for (r in 0..reach)
                for (dx in -r..r) for (dz in -r..r) {
                    if (maxOf(abs(dx), abs(dz)) != r) continue
                    visit(dx, dz)?.let { return it }
                }
            return null
        }

        /**
         * Ignores height.
         */
        fun planar(a: C_32594356, b: C_32594356): Double =
            hypot((a.m_32364273() - b.m_32364273()).toDouble(), (a.m_23514936() - b.m_23514936()).toDouble())

        /** Every sight point on the body is visible from the camera. */
        private fun seen(level: C_46108969, view: LobbyEntrance.View, feet: C_94584382): Boolean =
            SIGHT_POINTS.all { (lateral, height) ->
                val point = feet.m_88217972(view.right.scale(lateral)).m_88858529(0.0, height, 0.0)
                // A point counts as seen when the ray reaches within 0.45 of it, so a block hit
                // just short of the point still passes.
                LobbyStage.reach(level, view.camera, point) >= view.camera.m_74339345(point) - VISIBLE_SLACK
            }

        /** The point's block is air and every neighbouring block passes the material check. */
        private fun clearAir(level: C_46108969, point: C_94584382): Boolean {
            val anchor = LobbyCompat.blockAt(point)
            val open = C_28786548.entries.all {
                !level.m_77852500(anchor.relative(it)).m_41958956().m_80741346()
            }
            return open && level.m_77852500(anchor).isAir()
        }

        /** Whether a body of this height and width leaves the screen sides or meets persistent interface. */
        fun underInterface(view: LobbyEntrance.View, feet: C_94584382, height: Double, width: Double): Boolean {
            // Half-width = pixel height × width / height / 2; for example, 200 px tall with width
            // 0.9 and height 1.9 gives about 47 px on each side. Unlike the Figure test, this box
            // must also stay within the top and bottom edges.
            val low = pixels(view, feet)
            val high = pixels(view, feet.m_88858529(0.0, height, 0.0))
            val half = (low.second - high.second) * width / height / 2.0
            val box = Box(low.first - half, high.second, low.first + half, low.second)
            if (box.left < SWAY_PIXELS || box.right > SCREEN_WIDTH - SWAY_PIXELS ||
                box.top < 0.0 || box.bottom > SCREEN_HEIGHT
            ) return true
            // Interface boxes are tested against the body box widened by 26 px on each side.
            return PERSISTENT_UI.any { box.swayed().hits(it) }
        }

        private fun underInterface(figure: Figure): Boolean {
            // Only the side margins are checked here, not the top and bottom; body and label are
            // each tested against the interface boxes with the 26 px sway.
            val box = figure.whole
            if (box.left < SWAY_PIXELS || box.right > SCREEN_WIDTH - SWAY_PIXELS) return true
            val body = figure.body.swayed()
            val label = figure.label.swayed()
            return PERSISTENT_UI.any { body.hits(it) || label.hits(it) }
        }

        /**
         * Sizes come from the projected pixel height between the feet and the 1.9 head point. For
         * example, 190 px tall gives a 90 px wide body and a 55 px head square at its top. The
         * label is 165×40 px, with its bottom edge on the 2.22 point.
         */
        private fun figure(view: LobbyEntrance.View, feet: C_94584382): Figure {
            val low = pixels(view, feet)
            val head = pixels(view, feet.m_88858529(0.0, HEAD_HEIGHT, 0.0))
            val tag = pixels(view, feet.m_88858529(0.0, LABEL_LIFT, 0.0))
            val tall = low.second - head.second
            val half = tall * BODY_WIDTH / HEAD_HEIGHT / 2.0
            val face = tall * HEAD_SIZE / HEAD_HEIGHT
            return Figure(
                Box(low.first - half, head.second, low.first + half, low.second),
                Box(low.first - face / 2.0, head.second, low.first + face / 2.0, head.second + face),
                Box(
                    tag.first - PARTY_LABEL_WIDTH / 2.0, tag.second - LABEL_HEIGHT,
                    tag.first + PARTY_LABEL_WIDTH / 2.0, tag.second,
                ),
            )
        }

        private fun depthOf(view: LobbyEntrance.View, point: C_94584382): Double =
            point.m_70240096(view.camera).m_99608463(view.look)

        /** Screen pixels of a world point on a 1920x1080 frame. */
        private fun pixels(view: LobbyEntrance.View, point: C_94584382): Pair<Double, Double> {
            val rel = point.m_70240096(view.camera)
            // Depth is clamped to 0.1, so points at or behind the camera still give finite pixels.
            // After division, x 0.5 maps to column 1440 and y 0.5 to row 270, since y is flipped
            // so that up means a smaller row.
            val depth = rel.m_99608463(view.look).coerceAtLeast(0.1)
            val x = rel.m_99608463(view.right) / (depth * view.tanHalf * view.aspect)
            val y = rel.m_99608463(view.up) / (depth * view.tanHalf)
            return (x + 1.0) * 0.5 * SCREEN_WIDTH to (1.0 - y) * 0.5 * SCREEN_HEIGHT
        }

        /**
         * Backdrop score from rays across the view, or null when the foreground is too close,
         * leaves dominate or too many raised rays stop short of the party.
         */
        private fun backdrop(
            level: C_46108969,
            view: LobbyEntrance.View,
            distance: Double,
            interior: Boolean,
        ): Double? {
            // Interior frames use a looser foreground limit (0.45 of distance) and allow more near
            // raised rays (0.6).
            val foreground = if (interior) INTERIOR_FOREGROUND_SHARE else FOREGROUND_SHARE
            val nearShare = if (interior) INTERIOR_NEAR_SHARE else MAX_NEAR_SHARE
            var total = 0.0
            var leaves = 0
            var near = 0
            var raised = 0
            for ((x, y) in BACKDROP_RAYS) {
                // Offsets the look vector by x·tanHalf·aspect along right and y·tanHalf along up,
                // so x and y are fractions of the half-frame, then normalises it and casts 72
                // blocks.
                val dir = view.look
                    .m_88217972(view.right.scale(x * view.tanHalf * view.aspect))
                    .m_88217972(view.up.scale(y * view.tanHalf)).m_46481716()
                val end = view.camera.m_88217972(dir.scale(BACKDROP_REACH))
                val hit = clip(level, view.camera, end)
                // A miss counts as the full 72 blocks.
                val length = if (hit.type == LobbyHit.Type.MISS) BACKDROP_REACH else view.camera.m_74339345(hit.location)
                // Any ray shorter than 0.62 of the shot distance (0.45 indoors) rejects the frame
                // outright: under 11.47 blocks for an 18.5 shot.
                if (length < distance * foreground) return null
                if (hit.type != LobbyHit.Type.MISS && canopy(level, hit.blockPos)) leaves++
                total += length / BACKDROP_REACH
                // Each ray shorter than the shot distance also takes 9/18 = 0.5 off the total.
                if (length < distance) total -= BLOCKED_NEAR_COST / BACKDROP_RAYS.size
                if (y > GROUND_RAY) {
                    raised++
                    if (length < distance) near++
                }
            }
            // Rejects the frame when more than 5 of 18 rays hit canopy (0.3·18 = 5.4). It also
            // rejects when near raised rays exceed 0.35·15, which means 6 or more outdoors, or
            // 0.6·15, which means 10 or more indoors.
            if (leaves > BACKDROP_RAYS.size * MAX_LEAF_SHARE || near > raised * nearShare) return null
            return total / BACKDROP_RAYS.size
        }

        /** Leaves, logs, or snow lying on leaves. */
        private fun canopy(level: C_46108969, pos: C_32594356): Boolean {
            val state = level.m_77852500(pos)
            if (state.`is`(LobbyBlockTags.LEAVES) || state.`is`(LobbyBlockTags.LOGS)) return true
            return state.`is`(LobbyBlocks.SNOW) && level.m_77852500(pos.below()).`is`(LobbyBlockTags.LEAVES)
        }

        /** Adds the lanterns, the crane path and the background crowd to a solved stage. */
        private fun finish(solver: Solver, stage: LobbyStage): LobbyStage {
            val level = solver.level
            // Rebuilds the frame from the stored spot, heading, pitch and distance, and takes the
            // view from the solved aim, so lantern and crowd checks use the final camera.
            val frame = Frame(stage.spot, stage.heading, stage.pitch.toDouble(), stage.distance, solver.base)
            val view = viewOf(frame, frame.camera(stage.aim))
            val lanterns = if (stage.interior) emptyList() else lanternCells(solver, frame, stage).filter { cell ->
                // Drop posts that would stand in front of a party member's body.
                val post = post(view, cell)
                val base = C_94584382(cell.m_32364273() + 0.5, cell.m_62825721().toDouble(), cell.m_23514936() + 0.5)
                // Drops a post when a party member lies deeper along the view than the post base
                // and the post's screen box overlaps that member's body box.
                stage.slots.none {
                    depthOf(view, it.pos) > depthOf(view, base) && post.hits(figure(view, it.pos).body)
                }
            }
            // Interior stages keep the camera still: no orbit, and the stage's own distance and
            // pitch.
            val (orbit, reach, cranePitch) = if (stage.interior) {
                Triple(0.0, stage.distance, stage.pitch.toDouble())
            } else {
                crane(level, stage)
            }
            // The crowd is placed after lantern filtering, so it keeps clear of the posts that
            // remain.
            return stage.copy(
                lanterns = lanterns,
                craneOrbit = orbit,
                craneDistance = reach,
                background = crowd(solver, frame, view, stage, lanterns),
                cranePitch = cranePitch,
            )
        }

        /** The background crowd being placed behind the party. */
        private class Crowd(
            val solver: Solver, val frame: Frame, val view: LobbyEntrance.View,
            val stage: LobbyStage, val lanterns: List<C_32594356>,
        ) {
            private val level = solver.level
            private val front = stage.slots.map { LobbyCompat.blockAt(it.pos) }
            /** Depth behind the deepest party member where the crowd starts. */
            val line = front.maxOf { frame.depthOf(it) } + CROWD_GAP
            /**
             * The player's feet height; near() projects crowd targets at this height.
             */
            val floor = stage.slots.first().pos.f_95060918
            /**
             * Reuses the flood cache that solve filled for the same spot.
             */
            val reachable = solver.walkable(stage.spot)
            val cells = ArrayList<C_32594356>(CROWD_MAX)
            /**
             * Starts with the party's figures, so fits rejects crowd members that clash with any
             * party figure on screen.
             */
            private val figures = ArrayList(stage.slots.map { figure(view, it.pos) })

            fun full(): Boolean = cells.size >= CROWD_MAX

            fun fits(cell: C_32594356): Boolean {
                // A crowd cell may sit at most 0.5 in front of the crowd line, which is 3 blocks
                // deeper than the deepest party member along the shot.
                if (frame.depthOf(cell) < line - 0.5) return false
                // Crowd members need 3 blocks of spacing from each other and 1.6 from any lantern
                // cell.
                if (cells.any { planar(it, cell) < CROWD_SPACE }) return false
                if (lanterns.any { planar(it, cell) < LANTERN_GAP }) return false
                // Always uses the loose settled rule.
                if (!level.m_77852500(cell.above(2)).isAir() || !solver.settled(cell, true)) return false
                val feet = feetOf(level, cell)
                val fresh = figure(view, feet)
                if (underInterface(fresh)) return false
                if (figures.any { fresh.clashes(it) }) return false
                val depth = depthOf(view, feet)
                // Rejects a cell whose figure would sit behind a nearer post with overlapping
                // screen boxes.
                if (lanterns.any {
                        depthOf(view, C_94584382(it.m_32364273() + 0.5, it.m_62825721().toDouble(), it.m_23514936() + 0.5)) < depth &&
                            post(view, it).hits(fresh.body)
                    }) return false
                return seen(level, view, feet)
            }

            fun add(cell: C_32594356) {
                cells.add(cell)
                figures.add(figure(view, feetOf(level, cell)))
            }

            /**
             * Depth counts from the crowd line; lateral is not scaled.
             */
            fun near(lateral: Double, depth: Double): C_32594356 =
                LobbyCompat.blockAt(frame.project(lateral, line + depth, floor))

            /** Crowd members face the camera, turned partly toward the player. */
            fun slots(): List<LobbySlot> {
                // Turns like the party, but by 0.45 of the wrapped difference: 40° gives 18°.
                val player = stage.slots.first().pos
                return cells.map { cell ->
                    val pos = feetOf(level, cell)
                    val axis = lookYaw(pos, view.camera)
                    LobbySlot(pos, axis + LobbyMth.wrapDegrees(lookYaw(pos, player) - axis) * CROWD_TURN)
                }
            }
        }

        /**
         * Places the background crowd: first near fixed offsets behind the party, then on the
         * nearest remaining ground if places are still free.
         */
        private fun crowd(
            solver: Solver,
            frame: Frame,
            view: LobbyEntrance.View,
            stage: LobbyStage,
            lanterns: List<C_32594356>,
        ): List<LobbySlot> {
            val crowd = Crowd(solver, frame, view, stage, lanterns)
            // First pass: for each fixed offset, a 25-column spiral search with a 4-block ground
            // rise.
            for ((lateral, depth) in CROWD_SPOTS) {
                if (crowd.full()) break
                val placed = spiral(CROWD_SEARCH) { dx, dz ->
                    solver.ground(crowd.near(lateral, depth).offset(dx, 0, dz), CROWD_RISE, crowd.reachable)
                        ?.takeIf(crowd::fits)
                }
                if (placed != null) crowd.add(placed)
            }
            if (!crowd.full()) {
                // Fallback: every column of a 29 by 13 grid behind the line, ranked by depth plus
                // a quarter of |lateral|; for example, depth 2 at lateral 8 scores 4 and comes
                // before depth 5 at lateral 0.
                val cells = ArrayList<Pair<C_32594356, Double>>()
                for (lateral in -CROWD_WIDTH..CROWD_WIDTH)
                    for (depth in 0..CROWD_REACH)
                        solver.ground(crowd.near(lateral.toDouble(), depth.toDouble()), CROWD_RISE, crowd.reachable)
                            ?.let { cells.add(it to depth + abs(lateral) * 0.25) }
                for ((cell, _) in cells.sortedBy { it.second }.take(CROWD_TRIES)) {
                    if (crowd.full()) break
                    if (crowd.fits(cell)) crowd.add(cell)
                }
            }
            return crowd.slots()
        }

        /** Standable cells at the lantern offsets along the shot, away from party slots. */
        private fun lanternCells(solver: Solver, frame: Frame, stage: LobbyStage): List<C_32594356> =
            LANTERN_OFFSETS.mapNotNull { (lateral, depth) ->
                val cell = solver.surface(
                    LobbyCompat.blockAt(frame.project(lateral, depth, stage.spot.m_62825721().toDouble())), 3, 3,
                ) ?: return@mapNotNull null
                // The surface search spans 3 blocks up and down; a cell within 1.6 blocks
                // horizontally of any party member's feet is dropped.
                if (stage.slots.any {
                        hypot(it.pos.f_96140729 - cell.m_32364273() - 0.5, it.pos.f_88390642 - cell.m_23514936() - 0.5) < LANTERN_GAP
                    }) return@mapNotNull null
                cell
            }

        /** Screen box of a lantern post standing on this cell. */
        private fun post(view: LobbyEntrance.View, cell: C_32594356): Box {
            // Each side gets one sixth of the post's pixel height, so a post 90 px tall is 30 px
            // wide.
            val base = pixels(view, C_94584382(cell.m_32364273() + 0.5, cell.m_62825721().toDouble(), cell.m_23514936() + 0.5))
            val tip = pixels(view, C_94584382(cell.m_32364273() + 0.5, cell.m_62825721() + POST_HEIGHT, cell.m_23514936() + 0.5))
            val width = (base.second - tip.second) / POST_HEIGHT / 2.0
            return Box(base.first - width, tip.second, base.first + width, base.second)
        }

        /**
         * First crane start (reach, orbit) whose whole eased path keeps the camera clear,
         * else no orbit from the stage's own distance and pitch.
         */
        private fun crane(level: C_46108969, stage: LobbyStage): Triple<Double, Double, Double> {
            // Every one of the 25 samples from progress 0 to 1 must pass; the first passing pair
            // in list order wins, with the fixed crane pitch of 46°.
            for (reach in CRANE_REACH) for (orbit in CRANE_ORBITS) {
                if ((0..CRANE_SAMPLES).all { craneClear(level, stage, orbit, reach, CRANE_PITCH, it.toDouble() / CRANE_SAMPLES) })
                    return Triple(orbit, reach, CRANE_PITCH)
            }
            return Triple(0.0, stage.distance, stage.pitch.toDouble())
        }

        private fun craneClear(
            level: C_46108969,
            stage: LobbyStage,
            orbit: Double,
            reach: Double,
            startPitch: Double,
            progress: Double,
        ): Boolean {
            // Cubic ease-out: progress 0.5 gives 0.875, so most of the motion happens early. With
            // reach 46 and distance 18.5, the distance at 0.5 is 46 − 27.5·0.875 ≈ 21.9; pitch and
            // orbit blend the same way.
            val eased = 1.0 - (1.0 - progress) * (1.0 - progress) * (1.0 - progress)
            val at = reach + (stage.distance - reach) * eased
            val p = Math.toRadians(startPitch + (stage.pitch - startPitch) * eased)
            val y = Math.toRadians(stage.yaw + orbit * (1.0 - eased))
            val look = C_94584382(
                -sin(y) * cos(p), -sin(p), cos(y) * cos(p),
            )
            // Rebuilds the camera as camera() does, from the blended yaw, pitch and distance.
            val pos = stage.aim.m_70240096(look.scale(at))
            // The sample passes when clearAir holds and the ray to aim runs within 1.5 blocks of
            // its full length.
            return clearAir(level, pos) && LobbyStage.reach(level, pos, stage.aim) >= at - CRANE_MARGIN
        }

        /**
         * Same yaw convention as yawOf.
         */
        private fun lookYaw(from: C_94584382, to: C_94584382): Float =
            Math.toDegrees(atan2(-(to.f_96140729 - from.f_96140729), to.f_88390642 - from.f_88390642)).toFloat()

        /** Standable spots around the anchor with enough open sky, most open area first. */
        private fun openSpots(solver: Solver, anchor: C_32594356): List<Pair<C_32594356, Int>> {
            val spots = ArrayList<Pair<C_32594356, Int>>()
            // The surface search reaches 8 blocks up and down; spots need at least 70% of nearby
            // cells open and are ranked by openArea, keeping the top 16.
            for (dx in -SPOT_SEARCH_RADIUS..SPOT_SEARCH_RADIUS step SPOT_STEP)
                for (dz in -SPOT_SEARCH_RADIUS..SPOT_SEARCH_RADIUS step SPOT_STEP) {
                    val spot = solver.surface(anchor.offset(dx, 0, dz), 8, 8) ?: continue
                    if (skyShare(solver, spot) >= MIN_SKY_SHARE) spots.add(spot to openArea(solver, spot))
                }
            return spots.sortedByDescending { it.second }.take(TOP_SPOTS)
        }

        /** Share of standable cells around the spot whose column is open. */
        private fun skyShare(solver: Solver, spot: C_32594356): Double {
            // Looks at 11×11 columns, one surface cell each within 2 blocks, and returns 0 when
            // none are standable. Indoors open() tests headroom, so this becomes a headroom share.
            var cells = 0
            var open = 0
            for (dx in -SKY_RADIUS..SKY_RADIUS)
                for (dz in -SKY_RADIUS..SKY_RADIUS) {
                    val cell = solver.surface(spot.offset(dx, 0, dz), 2, 2) ?: continue
                    cells++
                    if (solver.open(cell)) open++
                }
            return if (cells == 0) 0.0 else open.toDouble() / cells
        }

        /** Number of columns around the spot with a standable cell within one block of its height. */
        private fun openArea(solver: Solver, spot: C_32594356): Int {
            // Counts up to 169 columns in a 13×13 square.
            var open = 0
            for (dx in -OPEN_AREA_RADIUS..OPEN_AREA_RADIUS)
                for (dz in -OPEN_AREA_RADIUS..OPEN_AREA_RADIUS)
                    if ((-1..1).any { solver.canStand(spot.offset(dx, it, dz)) }) open++
            return open
        }

        /** Distance the ray from [from] toward [to] travels before hitting a block. */
        fun reach(level: C_46108969, from: C_94584382, to: C_94584382): Double {
            // With no hit, the full from-to distance is returned.
            val hit = clip(level, from, to)
            return if (hit.type == LobbyHit.Type.MISS) from.m_74339345(to) else from.m_74339345(hit.location)
        }

        private fun clip(level: C_46108969, from: C_94584382, to: C_94584382): LobbyHit =
            LobbyClip.clip(level, from, to)

        /** Stand test: a collidable, dry floor and two passable, dry body cells. */
        fun canStand(level: C_46108969, pos: C_32594356): Boolean {
            val below = level.m_77852500(pos.below())
            if (below.getCollisionShape(level, pos.below()).isEmpty()) return false
            if (!level.getFluidState(pos.below()).isEmpty()) return false
            return listOf(pos, pos.above()).all {
                level.m_77852500(it).getCollisionShape(level, it).isEmpty() && level.getFluidState(it).isEmpty()
            }
        }

        private fun clear(level: C_46108969, pos: C_32594356): Boolean =
            level.m_77852500(pos).getCollisionShape(level, pos).isEmpty() && level.getFluidState(pos).isEmpty()

        /** No leaves, fences, walls, cactus, magma or campfires underfoot. */
        private fun firmGround(level: C_46108969, pos: C_32594356): Boolean {
            val below = level.m_77852500(pos.below())
            if (below.`is`(LobbyBlockTags.LEAVES) || below.`is`(LobbyBlockTags.FENCES) ||
                below.`is`(LobbyBlockTags.WALLS)
            ) return false
            return !below.`is`(LobbyBlocks.CACTUS) && !below.`is`(LobbyBlocks.MAGMA_BLOCK) &&
                !below.`is`(LobbyBlockTags.CAMPFIRES)
        }

        /**
         * Adds the top of the block below's collision shape to that block's height; a shape
         * topping out at 0.5 on a block at 63 gives 63.5.
         */
        private fun floor(level: C_46108969, pos: C_32594356): Double {
            val below = pos.below()
            return below.m_62825721() + level.m_77852500(below).getCollisionShape(level, below).max(C_28786548.C_08529626.f_23042298)
        }
    }
}
