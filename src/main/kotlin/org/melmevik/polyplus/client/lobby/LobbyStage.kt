package org.melmevik.polyplus.client.lobby

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.nbt.CompoundTag
import net.minecraft.tags.BlockTags
import net.minecraft.util.Mth
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.CollisionContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

/**
 * One solved layout for a world: the actors plus the camera framing them. Disk stores only the
 * chosen spot and framing, and restoring re-solves the rest against the world as it is.
 */
data class LobbyStage(
    val anchor: Vec3,
    val aim: Vec3,
    val yaw: Float,
    val pitch: Float,
    val distance: Double,
    val slots: List<LobbySlot>,
    val lanterns: List<BlockPos>,
    val craneOrbit: Double,
    val craneDistance: Double,
    val quality: Double,
    /** The chosen viewpoint; with heading and pitch it pins one frame instead of rescoring all. */
    val spot: BlockPos,
    val heading: Double,
    /** The crowd standing behind the party. */
    val background: List<LobbySlot> = emptyList(),
    /** The pitch the crane starts from; interiors keep the stage's own pitch. */
    val cranePitch: Double = CRANE_PITCH,
    /** Whether the stage was solved as an interior. */
    val interior: Boolean = false,
) {
    /** The camera's look direction on the ground plane. */
    fun forward(): Vec3 = Vec3(-sin(Math.toRadians(yaw.toDouble())), 0.0, cos(Math.toRadians(yaw.toDouble())))

    fun right(): Vec3 {
        val forward = forward()
        // Yaw 0 faces +Z, so right is −X; this matches lookYaw and yawOf.
        return Vec3(-forward.z, 0.0, forward.x)
    }

    /** Where the framing camera sits. */
    fun camera(): Vec3 {
        val radYaw = Math.toRadians(yaw.toDouble())
        val radPitch = Math.toRadians(pitch.toDouble())
        // Subtracting the look vector puts the camera behind the aim. Yaw 0, pitch 16 and distance
        // 18.5 place it about 17.8 blocks toward −Z and 5.1 up.
        return aim.subtract(Vec3(-sin(radYaw) * cos(radPitch), -sin(radPitch), cos(radYaw) * cos(radPitch)).scale(distance))
    }

    /**
     * The framing camera as a portrait: orbits around the leader's head in yaw and pitch until a
     * clear sight line is found; where no orbit works the stage framing itself is used.
     */
    fun portraitShot(level: BlockGetter): LobbyShot {
        val head = slots.first().pos.add(0.0, PORTRAIT_HEAD, 0.0)
        for (orbit in PORTRAIT_ORBITS) {
            for (lift in PORTRAIT_PITCHES) {
                val candidateYaw = yaw + orbit
                val radYaw = Math.toRadians(candidateYaw.toDouble())
                val radPitch = Math.toRadians(lift.toDouble())
                // This points from the head back toward the camera's side and upward, the reverse
                // of the look direction on the ground plane.
                val toward = Vec3(sin(radYaw) * cos(radPitch), sin(radPitch), -cos(radYaw) * cos(radPitch))
                // The trial camera stands 9 blocks out and must see at least 8.75 of them back to
                // the head. Orbits form the outer loop, so all four pitches at 8° are tried before
                // −8°.
                if (Companion.reach(level, head.add(toward.scale(PORTRAIT_REACH)), head) >= PORTRAIT_REACH - 0.25) {
                    return LobbyShot(candidateYaw, lift)
                }
            }
        }
        // When no orbit has a clear line, the stage's own yaw and pitch are kept.
        return LobbyShot(yaw, pitch)
    }

    /**
     * Only the spot, heading, pitch and distance are stored; restore solves the members, lanterns,
     * crane and crowd again. The interior byte is written only when set.
     */
    fun toTag(): CompoundTag = CompoundTag().also { tag ->
        tag.putIntArray("spot", intArrayOf(spot.x, spot.y, spot.z))
        tag.putDouble("heading", heading)
        tag.putFloat("pitch", pitch)
        tag.putDouble("distance", distance)
        if (interior) tag.putByte("interior", 1)
    }

    /**
     * Solving one scene: the shared level access and block-walk caches a whole attempt reads the
     * world through.
     */
    private class Solver(val level: BlockGetter, val interior: Boolean = false) {
        // Interiors use their own, closer shots.
        val shots = if (interior) INTERIOR_SHOTS else SHOTS
        /**
         * Outdoors the base is the preferred shot, so that shot uses the authored offsets unscaled
         * (spread 1).
         */
        val base = if (interior) INTERIOR_BASE else SHOTS.first()

        /**
         * Caches are keyed by BlockPos.asLong and last as long as this Solver, which build shares
         * across every candidate frame.
         */
        private val standing = HashMap<Long, Boolean>()
        private val open = HashMap<Long, Boolean>()
        private val walkable = HashMap<Long, Set<Long>>()

        /** Whether a player can stand in this cell on firm ground; cached per cell. */
        fun canStand(cell: BlockPos): Boolean = standing.getOrPut(cell.asLong()) {
            canStand(level, cell) && firmGround(level, cell)
        }

        /**
         * The first standable cell in the column around near: outdoors from the top down,
         * interiors nearest first.
         */
        fun surface(near: BlockPos, above: Int, below: Int): BlockPos? {
            // Interiors search outward from the start height, lower first on ties: with two up and
            // two down the order is 0, −1, 1, −2, 2. Outdoors the highest standable cell wins, so
            // a surface beats a cave beneath it.
            val order = if (interior) {
                (-below..above).sortedWith(compareBy({ abs(it) }, { it }))
            } else {
                (above downTo -below).toList()
            }
            for (rise in order) {
                val cell = near.offset(0, rise, 0)
                if (canStand(cell)) return cell
            }
            return null
        }

        /** Open sky above the cell; interiors only need headroom. */
        fun open(cell: BlockPos): Boolean = open.getOrPut(cell.asLong()) {
            // Feet and head rows are covered by canStand, so both checks start two cells up.
            // Outdoors every cell up to 24 above must be air; interiors need only rows 2 and 3
            // free of collision and fluid.
            if (interior) {
                (2..INTERIOR_HEADROOM).all { clear(level, cell.above(it)) }
            } else {
                (2..SKY_CHECK).all { level.getBlockState(cell.above(it)).isAir() }
            }
        }

        /**
         * Whether a party member could stand here and keep the pose: no stairs, wide ground
         * under the feet, an unlit cell with room for the head, and enough supported neighbours.
         */
        fun settled(cell: BlockPos, loose: Boolean): Boolean {
            val below = cell.below()
            val ground = level.getBlockState(below)
            val shape = ground.getCollisionShape(level, below)
            if (ground.`is`(BlockTags.STAIRS)) return false
            // Ground narrower than 0.6 blocks on either axis, such as a fence post, is refused.
            if (shape.max(Direction.Axis.X) - shape.min(Direction.Axis.X) < LobbyStage.Companion.WIDE_GROUND) return false
            if (shape.max(Direction.Axis.Z) - shape.min(Direction.Axis.Z) < LobbyStage.Companion.WIDE_GROUND) return false
            val passable = level.getBlockState(cell.above())
            // A light-emitting block in the feet cell, such as a torch, rules the cell out. The
            // head cell must be air or replaceable.
            if (level.getBlockState(cell).lightEmission > 0 ||
                !passable.isAir && !passable.canBeReplaced()
            ) return false
            // Count the horizontal neighbours with standable ground close by.
            val bearing = Direction.Plane.HORIZONTAL.count {
                surface(cell.relative(it), 1, 1) != null
            }
            // At most four neighbours can count. Firm cells need three of them, loose cells two.
            return bearing >= if (loose) LobbyStage.Companion.LOOSE_SUPPORT else LobbyStage.Companion.FIRM_SUPPORT
        }

        fun walkable(spot: BlockPos): Set<Long> = walkable.getOrPut(spot.asLong()) { flood(spot) }

        /** The nearest reachable cell in near's column, searching up and down together. */
        fun ground(near: BlockPos, rise: Int, reachable: Set<Long>): BlockPos? {
            // At each step above is tried before below, so equal offsets favour the higher cell.
            // Only cells the flood reached are returned.
            for (up in 0..rise) {
                val raised = near.above(up)
                if (raised.asLong() in reachable) return raised
                val lowered = near.below(up)
                if (lowered.asLong() in reachable) return lowered
            }
            return null
        }

        /** Ground reachable from the spot by walking, within a bounded radius and cell budget. */
        private fun flood(spot: BlockPos): Set<Long> {
            val seen = HashSet<Long>().apply { add(spot.asLong()) }
            val queue = ArrayDeque(listOf(spot))
            // The budget is checked once per dequeue, so the set can end up to three cells past
            // WALK_CELLS. Each step may go up or down one block, trying level ground first.
            while (queue.isNotEmpty() && seen.size < LobbyStage.Companion.WALK_CELLS) {
                val cell = queue.removeFirst()
                for (heading in Direction.Plane.HORIZONTAL) {
                    val next = cell.relative(heading)
                    // Distance is measured from the spot, not from the cell being expanded, so the
                    // walk stays inside a disc of radius 46.
                    if (hypot((next.x - spot.x).toDouble(), (next.z - spot.z).toDouble()) > LobbyStage.Companion.WALK_REACH) continue
                    val step = listOf(next, next.above(), next.below()).firstOrNull { canStand(it) } ?: continue
                    if (seen.add(step.asLong())) queue.add(step)
                }
            }
            return seen
        }
    }

    /** A rectangle in design-space pixels. */
    private class Box(val left: Double, val top: Double, val right: Double, val bottom: Double) {
        /**
         * Comparisons are strict, so boxes that only share an edge don't hit. Screen y grows
         * downward, so top is less than bottom.
         */
        fun hits(other: Box) = left < other.right && right > other.left && top < other.bottom && bottom > other.top
        fun grown(margin: Double) = Box(left - margin, top - margin, right + margin, bottom + margin)
        fun swayed() = Box(left - SWAY_PIXELS, top, right + SWAY_PIXELS, bottom)
    }

    private class Figure(val body: Box, val head: Box, val label: Box) {
        /** Everything from the label's top to the feet. */
        val whole = Box(minOf(body.left, label.left), label.top, maxOf(body.right, label.right), body.bottom)

        /** Whether two figures overlap on screen: bodies, labels, or a label over a head. */
        fun clashes(other: Figure) = body.hits(other.body) || label.hits(other.label.grown(TAG_GAP)) ||
            label.hits(other.head) || head.hits(other.label)
    }

    /** Where the party stands and where the lens looks — everything else solves inside one. */
    private class Frame(
        val spot: BlockPos,
        val heading: Double,
        val pitchDegrees: Double,
        val distance: Double,
        base: Pair<Double, Double> = SHOTS.first(),
    ) {
        /**
         * Heading 0 gives forward +Z and lateral +X; heading π/2 gives forward +X and lateral −Z.
         * Positive depth runs away from the camera.
         */
        val forwardX = sin(heading)
        val forwardZ = cos(heading)
        val pitch = Math.toRadians(pitchDegrees)
        // Party offsets scale with this shot relative to the base shot.
        val spread = distance / base.second
        /**
         * Steeper shots squeeze the rows and shallower ones stretch them, so rows keep about the
         * same screen spacing. Against the (16°, 18.5) base, the (20°, 18.5) shot gives spread 1.0
         * and rows sin16°/sin20° ≈ 0.81; the (12°, 20.5) shot gives spread ≈ 1.11 and rows ≈ 1.47.
         */
        val rows = spread * sin(Math.toRadians(base.first)) / sin(pitch)

        fun project(lateral: Double, depth: Double, y: Double): Vec3 = Vec3(
            spot.x + 0.5 + forwardZ * lateral + forwardX * depth,
            y,
            spot.z + 0.5 - forwardX * lateral + forwardZ * depth,
        )

        /** A base-shot offset mapped to this shot's layout. */
        fun member(lateral: Double, depth: Double, y: Double): Vec3 =
            project(lateral * spread, depth * rows, y)

        /**
         * Signed distance along the heading; negative values lie between the spot and the camera.
         */
        fun depthOf(cell: BlockPos): Double = (cell.x - spot.x) * forwardX + (cell.z - spot.z) * forwardZ

        /**
         * The aim sits 2 blocks deep and 1 block to the side of the spot, 2.4 above the given
         * floor.
         */
        fun aim(floor: Double): Vec3 =
            project(LobbyStage.Companion.AIM_LATERAL, LobbyStage.Companion.AIM_SHIFT, floor + LobbyStage.Companion.AIM_HEIGHT)

        /**
         * The camera sits behind the aim, opposite forward, and is raised by the pitch. At 16° and
         * 18.5 blocks it is about 17.8 blocks back and 5.1 up.
         */
        fun camera(aim: Vec3): Vec3 = aim.add(
            -forwardX * cos(pitch) * distance,
            sin(pitch) * distance,
            -forwardZ * cos(pitch) * distance,
        )
    }

    private class Candidate(val frame: Frame, val quality: Double, val bonus: Double)

    /**
     * A party being placed cell by cell, checking each against the other members, the UI, the
     * frame and the camera's sight line.
     */
    private class Gathering(
        val solver: Solver,
        val frame: Frame,
        val view: LobbyEntrance.View,
        val reachable: Set<Long>,
    ) {
        private val level = solver.level
        val cells = ArrayList<BlockPos>(LobbyStage.Companion.PARTY_MAX)
        private val figures = ArrayList<Figure>(LobbyStage.Companion.PARTY_MAX)

        fun fits(cell: BlockPos, loose: Boolean): Boolean {
            val feet = feetOf(level, cell)
            val player = cells.firstOrNull()
            // The leader, the first cell added, needs only open sky and the screen tests. Spacing,
            // height and support for everyone else are measured against the leader.
            if (player == null) {
                if (!solver.open(cell)) return false
            } else {
                // Loose fillers only need headroom; the rest need open sky.
                if (loose && !level.getBlockState(cell.above(2)).isAir) return false
                if (!loose && !solver.open(cell)) return false
                // A cell already in the party is 0 blocks away, so a duplicate never fits.
                if (cells.any { planar(it, cell) < LobbyStage.Companion.PARTY_SPACE } || frame.depthOf(cell) < LobbyStage.Companion.FRONT_LIMIT) return false
                // With the leader's feet at 64.0, a member at 65.5 passes (1.5 ≤ 1.6), but one at
                // 66.0 passes only as a loose filler (2.0 ≤ 2.1).
                if (abs(feet.y - feetOf(level, player).y) > if (loose) LobbyStage.Companion.LOOSE_RISE else LobbyStage.Companion.PARTY_RISE) return false
                if (!solver.settled(cell, loose)) return false
            }
            val figure = figure(view, feet)
            return !underInterface(figure) && figures.none { figure.clashes(it) } && seen(level, view, feet)
        }

        fun add(cell: BlockPos) {
            cells.add(cell)
            figures.add(figure(view, feetOf(level, cell)))
        }

        /** One authored slot: the nearest reachable ground around it, taken if the cell fits. */
        fun place(lateral: Double, depth: Double): BlockPos? {
            // The authored slot lands at the spot's height. ground() then looks three blocks up
            // and down in each of the 25 columns of two rings.
            val cell = LobbyCompat.blockAt(frame.member(lateral, depth, frame.spot.y.toDouble()))
            return Companion.spiral(LobbyStage.Companion.SLOT_SEARCH) { dx, dz ->
                solver.ground(cell.offset(dx, 0, dz), LobbyStage.Companion.SLOT_RISE, reachable)
                    ?.takeIf { fits(it, false) }
            }?.also(::add)
        }

        /** Fills the party up from the reachable cells nearest the leader. */
        fun fill(loose: Boolean) {
            val player = cells.first()
            val local = ArrayList<BlockPos>()
            // A 19 by 19 square of columns around the leader, 361 in all.
            for (dx in -LobbyStage.Companion.FILL_REACH..LobbyStage.Companion.FILL_REACH) for (dz in -LobbyStage.Companion.FILL_REACH..LobbyStage.Companion.FILL_REACH) {
                val cell = solver.ground(player.offset(dx, 0, dz), LobbyStage.Companion.SLOT_RISE, reachable) ?: continue
                local.add(cell)
            }
            // Nearest first, stopping at nine members.
            for (cell in local.sortedBy { planar(it, player) }) {
                if (cells.size >= LobbyStage.Companion.PARTY_MAX) return
                if (fits(cell, loose)) add(cell)
            }
        }

        /** Final stand-points, leader first, the rest ordered by how cheaply each joins the ones before. */
        fun feet(): List<Vec3> {
            val player = cells.first()
            // Greedy: each step takes the cheapest remaining cell given the ones already ordered,
            // so early picks shape later costs. There are at most eight members, so the quadratic
            // search stays small.
            val queue = cells.drop(1).toMutableList()
            val ordered = ArrayList<BlockPos>(queue.size)
            while (queue.isNotEmpty()) {
                val next = queue.minBy { cell -> joinCost(cell, player, ordered) }
                queue.remove(next)
                ordered.add(next)
            }
            return (listOf(player) + ordered).map { feetOf(level, it) }
        }

        /** Distance to the leader, plus a cost per block of height and per extra member in the same row. */
        private fun joinCost(cell: BlockPos, player: BlockPos, joined: List<BlockPos>): Double {
            // Only members already ordered are counted, not the leader, and the first one in the
            // same row is free. A cell 3 blocks out and 1 block higher, with two ordered members
            // in its row, costs 3 + 0.8 + 2.5 = 6.3.
            val row = joined.count { abs(frame.depthOf(it) - frame.depthOf(cell)) < LobbyStage.Companion.ROW_DEPTH }
            return planar(cell, player) + abs(cell.y - player.y) * LobbyStage.Companion.STEP_COST +
                (row - 1).coerceAtLeast(0) * LobbyStage.Companion.ROW_COST
        }
    }

    companion object {
        // --- Framing ---

        /** Aim height over the party's floor. */
        private const val AIM_HEIGHT = 2.4

        /** Depth of the aim point in front of the spot. */
        private const val AIM_SHIFT = 2.0

        /** Sideways offset of the aim point. */
        private const val AIM_LATERAL = 1.0

        /** Headings tried around each spot. */
        private const val YAW_CANDIDATES = 24

        /** Length of the rays cast to measure the backdrop. */
        private const val BACKDROP_REACH = 72.0

        /** Candidate viewpoints considered, within this radius of the anchor. */
        private const val SPOT_SEARCH_RADIUS = 18
        private const val SPOT_STEP = 2

        /** Radius over which a spot's walkable surroundings are counted. */
        private const val OPEN_AREA_RADIUS = 6

        /** Viewpoints kept for the heading search. */
        private const val TOP_SPOTS = 16

        /** Cost per block between the anchor and a spot. */
        private const val ANCHOR_DISTANCE_COST = 0.3

        // The portrait looks at the leader's head from this far out.
        private const val PORTRAIT_HEAD = 1.4
        private const val PORTRAIT_REACH = 9.0

        // --- Slots ---

        /** Rings searched around a slot's authored cell for a standable cell. */
        private const val SLOT_SEARCH = 2
        private const val SLOT_RISE = 3

        /** Party members a candidate must place; and the most a party holds. */
        private const val PARTY_MIN = 4
        private const val PARTY_MAX = 9

        // --- Crowd ---

        private const val CROWD_MAX = 6

        /** How far behind the party's back row the crowd starts. */
        private const val CROWD_GAP = 3.5
        private const val CROWD_REACH = 12
        private const val CROWD_WIDTH = 14
        private const val CROWD_SEARCH = 2
        private const val CROWD_RISE = 4

        /** Minimum ground gap between crowd members. */
        private const val CROWD_SPACE = 3.0

        /** Share of the turn from facing the camera toward facing the leader. */
        private const val CROWD_TURN = 0.45f

        /** Fallback cells tried for the crowd. */
        private const val CROWD_TRIES = 500

        // --- Party ---

        /** Label width in design pixels. */
        private const val PARTY_LABEL_WIDTH = 165.0

        /** Minimum ground gap between party members. */
        private const val PARTY_SPACE = 1.7

        /** Height a member may differ from the leader's floor; looser for fillers. */
        private const val PARTY_RISE = 1.6
        private const val LOOSE_RISE = 2.1

        /** Join cost per block of height difference. */
        private const val STEP_COST = 0.8

        /** Members within this depth of each other share a row; each extra one in a row costs more. */
        private const val ROW_DEPTH = 1.8
        private const val ROW_COST = 2.5

        /** Cells this far behind the spot, toward the camera, aren't party space. */
        private const val FRONT_LIMIT = -0.75

        /** Minimum width of the collision shape under the feet. */
        private const val WIDE_GROUND = 0.6

        /** Supported neighbours a cell needs. */
        private const val FIRM_SUPPORT = 3
        private const val LOOSE_SUPPORT = 2

        /** Filler scan radius around the leader. */
        private const val FILL_REACH = 9

        // --- The look ---

        /** Share of the turn from facing the camera toward facing the leader. */
        private const val TURN_IN = 0.3f

        /** Margin kept between two labels, in pixels. */
        private const val TAG_GAP = 4.0

        // --- Scoring ---

        private const val PARTY_WEIGHT = 7.0

        /** Candidates that get the complete solve. */
        private const val FINAL_FRAMES = 30
        private const val SHOT_DISTANCE_COST = 1.6
        private const val SHOT_PITCH_COST = 0.5
        private const val DRIFT_COST = 1.4
        private const val RISE_COST = 1.1

        // --- Screen ---

        /** Design-space screen size. */
        private const val SCREEN_WIDTH = 1920.0
        private const val SCREEN_HEIGHT = 1080.0

        /** Label height in design pixels. */
        private const val LABEL_HEIGHT = 40.0

        /** Player figure scale for projections, in blocks: body width, head top, head size, label lift. */
        private const val BODY_WIDTH = 0.9
        private const val HEAD_HEIGHT = 1.9
        private const val HEAD_SIZE = 0.55
        private const val LABEL_LIFT = 2.22

        /** Figures are widened by this many pixels before they are checked against the UI. */
        private const val SWAY_PIXELS = 26.0

        private const val BACKDROP_WEIGHT = 40.0

        /** Penalty, spread over all rays, for rays that stop short of the camera distance. */
        private const val BLOCKED_NEAR_COST = 9.0

        /** Bonus per walkable cell around a spot. */
        private const val OPEN_WEIGHT = 0.12

        const val CAMERA_FOV = 34.0

        /**
         * Matches the 1920 × 1080 design screen.
         */
        private const val ASPECT = 16.0 / 9.0

        /** How much shorter than the true distance a sight line may be and still count as clear. */
        private const val VISIBLE_SLACK = 0.45

        /** Minimum gap between a lantern and a player. */
        private const val LANTERN_GAP = 1.6

        /** Lantern posts' height, in blocks. */
        private const val POST_HEIGHT = 3.0

        // --- The crane ---

        const val CRANE_PITCH = 46.0

        private const val CRANE_SAMPLES = 24
        private const val CRANE_MARGIN = 1.5 // blocks of sight short of the camera distance

        // --- Sky ---

        private const val SKY_CHECK = 24
        private const val SKY_RADIUS = 5

        /** Share of nearby cells with open sky a spot needs. */
        private const val MIN_SKY_SHARE = 0.7

        // --- Walking ---

        private const val WALK_REACH = 46.0

        /** Flood budget while grading a spot (cells). */
        private const val WALK_CELLS = 9000

        // --- Backdrop ---

        private const val FOREGROUND_SHARE = 0.62
        private const val MAX_LEAF_SHARE = 0.3
        private const val MAX_NEAR_SHARE = 0.35
        private const val GROUND_RAY = -0.4

        // --- Interiors ---

        private const val INTERIOR_HEADROOM = 3
        private const val INTERIOR_FOREGROUND_SHARE = 0.45
        private const val INTERIOR_NEAR_SHARE = 0.6

        /** Portrait camera orbits (degrees of yaw) and pitches tried, in order. */
        private val PORTRAIT_ORBITS = listOf(8f, -8f, 20f, -20f, 34f, -34f, 50f, -50f)
        private val PORTRAIT_PITCHES = listOf(5f, 9f, 14f, 20f)

        /** Shots as pitch to distance; the first one is preferred. */
        private val SHOTS = listOf(16.0 to 18.5, 20.0 to 18.5, 12.0 to 20.5, 24.0 to 17.0, 16.0 to 22.0)

        private val INTERIOR_SHOTS = listOf(10.0 to 10.5, 8.0 to 9.0, 14.0 to 12.0, 6.0 to 8.0, 12.0 to 14.0)
        /**
         * The base is not one of the shots. The (10, 10.5) shot scales offsets by 0.75 both ways;
         * the (14, 12) shot gives spread ≈ 0.86 and rows ≈ 0.62.
         */
        private val INTERIOR_BASE = 10.0 to 14.0

        /** Crane start distances and yaw orbits, tried in order. */
        private val CRANE_REACH = listOf(46.0, 38.0, 30.0, 24.0)
        private val CRANE_ORBITS = listOf(38.0, -38.0, 22.0, -22.0, 0.0)

        /**
         * Each pair is a sideways offset along the view's right and a height above the feet, in
         * blocks.
         */
        private val SIGHT_POINTS =
            listOf(0.0 to 1.75, -0.3 to 1.3, 0.3 to 1.3, 0.0 to 0.8, -0.25 to 0.15, 0.25 to 0.15, 0.0 to 0.04)
        /**
         * Each pair is a right and up factor for one ray, in four rows from high to the ground.
         */
        private val BACKDROP_RAYS =
            listOf(
                -0.8 to 0.75,
                -0.4 to 0.75,
                0.0 to 0.75,
                0.4 to 0.75,
                0.8 to 0.75,
                -0.8 to 0.35,
                -0.4 to 0.35,
                0.0 to 0.35,
                0.4 to 0.35,
                0.8 to 0.35,
                -0.8 to -0.05,
                -0.4 to -0.05,
                0.0 to -0.05,
                0.4 to -0.05,
                0.8 to -0.05,
                -0.5 to -0.45,
                0.0 to -0.45,
                0.5 to -0.45
            )

        // --- Labels ---

        /** Screen regions the UI always covers; figures and labels must stay out of them. */
        private val PERSISTENT_UI = listOf(
            Box(0.0, 0.0, 1920.0, 84.0), // top strip
            Box(1760.0, 84.0, 1920.0, 142.0), // top-right corner
            Box(0.0, 750.0, 456.0, 1080.0), // bottom-left
            Box(0.0, 950.0, 1920.0, 1080.0), // bottom strip
            Box(1454.0, 626.0, 1920.0, 1080.0), // bottom-right
        )

        // --- Arrangement ---

        private val PARTY_SPOTS = listOf(
            0.0 to 0.0, 2.2 to 0.5, -2.1 to 0.9, 1.2 to 2.7, -1.25 to 3.1,
            4.3 to 2.0, 2.8 to 5.0, -2.7 to 5.3, 0.1 to 5.6,
        )
        /**
         * Offsets are lateral and depth from the crowd line, not from the spot.
         */
        private val CROWD_SPOTS = listOf(-4.5 to 0.5, 5.0 to 1.5, -9.0 to 2.5, 9.5 to 0.5, 0.5 to 4.0, -6.0 to 6.0, 6.5 to 6.5)

        // --- Lanterns ---

        private val LANTERN_OFFSETS = listOf(-7.0 to 1.0, 7.5 to 0.5, -5.0 to 4.4, 6.0 to 5.0, -9.0 to 7.5, 8.5 to 8.0)

        /** Searches spots, headings and shots around the anchor for the best-scoring stage. */
        fun build(level: BlockGetter, anchor: BlockPos, interior: Boolean = false): LobbyStage? {
            val solver = Solver(level, interior)
            val candidates = ArrayList<Candidate>()
            // Up to 16 spots × 24 headings × 5 shots gives 1920 quick solves, all sharing one
            // Solver's caches.
            for ((spot, breathing) in openSpots(solver, anchor)) {
                val drift = hypot(
                    (spot.x - anchor.x).toDouble(),
                    (spot.z - anchor.z).toDouble(),
                ) * ANCHOR_DISTANCE_COST
                for (index in 0 until YAW_CANDIDATES) {
                    // 24 headings means 15° steps.
                    val heading = index * PI * 2 / YAW_CANDIDATES
                    for ((degrees, blocks) in solver.shots) {
                        val frame = Frame(spot, heading, degrees, blocks, solver.base)
                        val stage = solve(solver, frame, required = PARTY_MIN, complete = false) ?: continue
                        // Open ground around the spot earns a bonus; distance from the anchor costs.
                        val bonus = breathing * OPEN_WEIGHT - drift
                        candidates.add(Candidate(frame, stage.quality + bonus, bonus))
                    }
                }
            }
            // Only the best candidates get the complete, slower solve.
            return candidates.sortedByDescending { it.quality }
                .take(FINAL_FRAMES)
                .mapNotNull { candidate ->
                    val stage = solve(solver, candidate.frame, required = PARTY_MIN, complete = true)
                        ?: return@mapNotNull null
                    // The complete solve leaves out the spot's bonus, so it is added back before
                    // the final comparison.
                    stage.copy(quality = stage.quality + candidate.bonus)
                }
                .maxByOrNull { it.quality }
                ?.let { finish(solver, it) }
        }

        /** Validates a stored layout against what the world looks like today. */
        fun restore(level: BlockGetter, tag: CompoundTag): LobbyStage? {
            // Without a stored spot there is nothing to re-solve.
            val coords = tag.optIntArray("spot") ?: return null
            // A missing byte reads as an exterior.
            val interior = tag.optByte("interior")?.toInt() == 1
            val solver = Solver(level, interior)
            // A missing heading reads as 0. A missing pitch or distance takes the first outdoor
            // shot, interiors included.
            val frame = Frame(
                BlockPos(coords[0], coords[1], coords[2]),
                tag.getDoubleOr("heading", 0.0),
                tag.getFloatOr("pitch", SHOTS.first().first.toFloat()).toDouble(),
                tag.getDoubleOr("distance", SHOTS.first().second),
                solver.base,
            )
            // Only the leader must still fit; the other members are kept where they can be.
            return solve(solver, frame, required = 1, complete = true)?.let { finish(solver, it) }
        }

        private fun solve(
            solver: Solver,
            frame: Frame,
            required: Int,
            complete: Boolean,
        ): LobbyStage? {
            val level = solver.level
            val spot = frame.spot
            // The draft camera is framed on the spot's own floor; the final camera is re-aimed on
            // the floor the party actually stands on.
            val drafted = frame.camera(frame.aim(spot.y.toDouble()))
            if (!clearAir(level, drafted)) return null
            val reachable = solver.walkable(spot)

            // --- Place ---

            // Place the party against a draft camera at the spot's floor first, then re-frame on
            // where it actually stands.
            val sketch = Gathering(solver, frame, viewOf(frame, drafted), reachable)
            var skew = 0.0
            // A slot below required is mandatory, and losing it rejects the frame; later slots are
            // skipped when they find no ground.
            PARTY_SPOTS.withIndex().forEach { (index, offset) ->
                val cell = sketch.place(offset.first, offset.second)
                if (cell == null) {
                    if (index < required) return null
                    return@forEach
                }
                val intended = frame.member(offset.first, offset.second, 0.0)
                // Skew sums the horizontal gap between each placed cell's centre and its authored
                // point. Height is ignored, so the 0.0 passed to member has no effect.
                skew += hypot(cell.x + 0.5 - intended.x, cell.z + 0.5 - intended.z)
            }

            // --- Frame ---

            val averageFloor = sketch.cells.take(PARTY_MIN).map { feetOf(level, it).y }.average()
            val aim = frame.aim(averageFloor)
            val finalCamera = frame.camera(aim)
            if (!clearAir(level, finalCamera)) return null
            val view = viewOf(frame, finalCamera)
            val gathering = Gathering(solver, frame, view, reachable)
            // The sketch cells are tested again against the final view. Here the index counts
            // placed cells: losing one below required rejects the frame, and later ones just drop
            // out.
            for ((index, cell) in sketch.cells.withIndex()) {
                if (gathering.fits(cell, loose = false)) {
                    gathering.add(cell)
                } else if (index < required) {
                    return null
                }
            }
            // Fillers run only in the complete solve, strict cells first and loose ones after.
            if (complete) {
                gathering.fill(loose = false)
                gathering.fill(loose = true)
            }
            val openness = backdrop(level, view, frame.distance, solver.interior) ?: return null

            // --- Look ---

            val feet = gathering.feet()
            val focal = feet.first()
            val slots = feet.mapIndexed { index, foot ->
                val direct = lookYaw(foot, finalCamera)
                val yaw = if (index == 0) {
                    direct
                } else {
                    // wrapDegrees takes the short way round. With a direct yaw of 170° and the
                    // leader at −170°, the gap wraps to 20°, so the member turns 6° to 176°.
                    direct + Mth.wrapDegrees(lookYaw(foot, focal) - direct) * TURN_IN
                }
                LobbySlot(foot, yaw)
            }

            // Summed over every member, leader included, as height away from the averaged floor.
            val rise = feet.sumOf { abs(it.y - averageFloor) }
            val shot = solver.shots.first()
            // Measured from the list's first shot, which for interiors is (10, 10.5), not the
            // base. An outdoor (20, 18.5) shot costs 4 × 0.5 = 2.
            val farness = abs(frame.distance - shot.second) * LobbyStage.Companion.SHOT_DISTANCE_COST +
                abs(frame.pitchDegrees - shot.first) * LobbyStage.Companion.SHOT_PITCH_COST
            // Each placed member is worth 7, so one more member outweighs 5 blocks of skew (5 ×
            // 1.4 = 7).
            val quality = openness * BACKDROP_WEIGHT - skew * DRIFT_COST - rise * RISE_COST +
                feet.size * PARTY_WEIGHT - farness
            // Lanterns, crane and crowd are left empty here; finish fills them in.
            return LobbyStage(
                anchor = Vec3(spot.x + 0.5, spot.y.toDouble(), spot.z + 0.5),
                aim = aim,
                yaw = yawOf(frame).toFloat(),
                pitch = frame.pitchDegrees.toFloat(),
                distance = frame.distance,
                slots = slots, lanterns = emptyList(), craneOrbit = 0.0, craneDistance = frame.distance,
                quality = quality, spot = spot, heading = frame.heading,
                interior = solver.interior,
            )
        }

        /**
         * Turns the heading into game yaw: heading 0 gives yaw 0, and heading π/2 gives −90°.
         */
        private fun yawOf(frame: Frame): Double = Math.toDegrees(atan2(-frame.forwardX, frame.forwardZ))

        private fun viewOf(frame: Frame, camera: Vec3): LobbyEntrance.View =
            LobbyEntrance.view(
                camera,
                yawOf(frame),
                frame.pitchDegrees,
                CAMERA_FOV.toFloat(),
                ASPECT,
            )

        private fun feetOf(level: BlockGetter, cell: BlockPos): Vec3 = Vec3(cell.x + 0.5, floor(level, cell), cell.z + 0.5)

        /** The nearest rings around a point, inner rings first; first hit wins. */
        private inline fun <T : Any> spiral(reach: Int, test: (dx: Int, dz: Int) -> T?): T? {
            // Ring r visits only the border of its square, so rings 0 to r cover (2r + 1)² cells;
            // a reach of 2 gives 25.
            for (ring in 0..reach) for (dx in -ring..ring) for (dz in -ring..ring) {
                if (max(abs(dx), abs(dz)) != ring) continue
                test(dx, dz)?.let { return it }
            }
            return null
        }

        internal fun planar(a: BlockPos, b: BlockPos): Double =
            hypot((a.x - b.x).toDouble(), (a.z - b.z).toDouble())

        /** Whether every sight point of a figure standing at these feet is visible from the camera. */
        private fun seen(level: BlockGetter, view: LobbyEntrance.View, feet: Vec3): Boolean = LobbyStage.Companion.SIGHT_POINTS.all {
            // Seven points run from the crown at 1.75 down to the feet, spread sideways along the
            // view's right. Each sight line may fall up to 0.45 short.
            val point = feet.add(view.right.scale(it.first)).add(0.0, it.second, 0.0)
            reach(level, view.camera, point) >= view.camera.distanceTo(point) - VISIBLE_SLACK
        }

        /** Whether the camera point sits in air with no solid block around it. */
        private fun clearAir(level: BlockGetter, point: Vec3): Boolean {
            val cell = LobbyCompat.blockAt(point)
            return Direction.entries.none { level.getBlockState(cell.relative(it)).isSolidRender } &&
                level.getBlockState(cell).isAir
        }

        /** Whether a figure runs off the screen's sides or under the persistent UI. */
        private fun underInterface(figure: Figure): Boolean {
            val box = figure.whole
            // The whole figure, label included, must stay 26 px inside the left and right edges.
            // Body and label are then widened by the same amount for the UI boxes. Top and bottom
            // are guarded only by the UI strips.
            if (box.left < SWAY_PIXELS || box.right > SCREEN_WIDTH - SWAY_PIXELS) return true
            val body = figure.body.swayed()
            val label = figure.label.swayed()
            return PERSISTENT_UI.any { body.hits(it) || label.hits(it) }
        }

        /** Where a player's body, head and label project on screen from its feet. */
        private fun figure(view: LobbyEntrance.View, feet: Vec3): Figure {
            val low = pixels(view, feet)
            val head = pixels(view, feet.add(0.0, HEAD_HEIGHT, 0.0))
            val tag = pixels(view, feet.add(0.0, LABEL_LIFT, 0.0))
            val tall = low.second - head.second
            // Width and head size follow the on-screen height: a figure 190 px tall gets a 90 px
            // body and a 55 px head.
            val half = tall * BODY_WIDTH / HEAD_HEIGHT / 2.0
            val face = tall * HEAD_SIZE / HEAD_HEIGHT
            return Figure(
                Box(low.first - half, head.second, low.first + half, low.second),
                Box(low.first - face / 2.0, head.second, low.first + face / 2.0, head.second + face),
                Box(
                    tag.first - PARTY_LABEL_WIDTH / 2.0,
                    tag.second - LABEL_HEIGHT,
                    tag.first + PARTY_LABEL_WIDTH / 2.0,
                    tag.second,
                ),
            )
        }

        private fun depthOf(view: LobbyEntrance.View, point: Vec3): Double =
            point.subtract(view.camera).dot(view.look)

        /** A world point projected to design-space pixels. */
        private fun pixels(view: LobbyEntrance.View, point: Vec3): Pair<Double, Double> {
            val offset = point.subtract(view.camera)
            // Clamped to 0.1 so points at or behind the camera neither divide by zero nor flip
            // sides.
            val depth = offset.dot(view.look).coerceAtLeast(0.1)
            val x = offset.dot(view.right) / (depth * view.tanHalf * view.aspect)
            val y = offset.dot(view.up) / (depth * view.tanHalf)
            // Screen y grows downward. A point on the look axis lands at (960, 540), and x = 1 or
            // y = 1 lands on the right or top edge.
            return (x + 1.0) * 0.5 * SCREEN_WIDTH to (1.0 - y) * 0.5 * SCREEN_HEIGHT
        }

        /**
         * How open the backdrop is, as the average ray length share, less a penalty for rays
         * shorter than the camera distance; null where the view is walled in or full of trees.
         */
        private fun backdrop(level: BlockGetter, view: LobbyEntrance.View, distance: Double, interior: Boolean): Double? {
            val foreground = if (interior) LobbyStage.Companion.INTERIOR_FOREGROUND_SHARE else LobbyStage.Companion.FOREGROUND_SHARE
            val nearShare = if (interior) LobbyStage.Companion.INTERIOR_NEAR_SHARE else LobbyStage.Companion.MAX_NEAR_SHARE
            var earned = 0.0
            // Outdoors, six canopy hits out of 18 reject the frame (more than 5.4), as do six
            // short raised rays out of 15 (more than 5.25). Interiors allow up to nine short ones.
            var leaves = 0
            var near = 0
            var raised = 0
            for ((right, up) in LobbyStage.Companion.BACKDROP_RAYS) {
                val direction = view.look.add(view.right.scale(right * view.tanHalf * view.aspect))
                    .add(view.up.scale(up * view.tanHalf))
                val endpoint = view.camera.add(direction.normalize().scale(BACKDROP_REACH))
                val hit = clip(level, view.camera, endpoint)
                val hitDistance = if (hit.type == HitResult.Type.MISS) {
                    BACKDROP_REACH
                } else {
                    view.camera.distanceTo(hit.location)
                }
                // A ray stopped well inside the framing means a wall right in front of the camera.
                if (hitDistance < distance * foreground) return null
                if (hit.type != HitResult.Type.MISS && canopy(level, hit.blockPos)) leaves++
                earned += hitDistance / BACKDROP_REACH
                // Each short ray loses 9/18 = 0.5. If every ray misses the score is 1.0; if most
                // rays are short it can go below zero.
                if (hitDistance < distance) earned -= BLOCKED_NEAR_COST / BACKDROP_RAYS.size
                // The bottom row at −0.45 aims at the ground and is left out of the near count, so
                // only the other 15 rays count as raised.
                if (up > GROUND_RAY) {
                    raised++
                    if (hitDistance < distance) near++
                }
            }
            // Too many rays ending in trees.
            if (leaves > LobbyStage.Companion.BACKDROP_RAYS.size * LobbyStage.Companion.MAX_LEAF_SHARE) return null
            // Too many of the upper rays stopping short of the camera distance.
            if (near > raised * nearShare) return null
            return earned / BACKDROP_RAYS.size
        }

        private fun canopy(level: BlockGetter, cell: BlockPos): Boolean {
            val block = level.getBlockState(cell)
            // Snow counts only when it lies on leaves.
            return block.`is`(Blocks.MANGROVE_ROOTS) || block.`is`(Blocks.MUDDY_MANGROVE_ROOTS) ||
                block.`is`(BlockTags.LEAVES) ||
                block.`is`(BlockTags.LOGS) ||
                (block.`is`(Blocks.SNOW) && level.getBlockState(cell.below()).`is`(BlockTags.LEAVES))
        }

        private fun finish(solver: Solver, stage: LobbyStage): LobbyStage {
            val level = solver.level
            val frame = Frame(stage.spot, stage.heading, stage.pitch.toDouble(), stage.distance, solver.base)
            val view = viewOf(frame, frame.camera(stage.aim))
            // Drop lanterns whose post would stand in front of a party member's body.
            val lanterns = if (stage.interior) {
                emptyList()
            } else {
                lanternCells(solver, frame, stage).filter { cell ->
                    val post = post(view, cell)
                    stage.slots.none {
                        // A lantern is dropped only when it stands nearer the camera than a member
                        // and its post overlaps that member's body on screen. Lanterns behind
                        // members stay.
                        depthOf(view, it.pos) > depthOf(view, Vec3(cell.x + 0.5, cell.y.toDouble(), cell.z + 0.5)) &&
                            post.hits(figure(view, it.pos).body)
                    }
                }
            }
            // Interiors get no orbit and start at the final framing, so their crane does not move.
            val (orbit, reach, cranePitch) = if (stage.interior) {
                Triple(0.0, stage.distance, stage.pitch.toDouble())
            } else {
                crane(level, stage)
            }
            return stage.copy(
                lanterns = lanterns,
                craneOrbit = orbit,
                craneDistance = reach,
                background = crowd(solver, frame, view, stage, lanterns),
                cranePitch = cranePitch,
            )
        }

        /** The crowd behind the party: authored spots first, then any reachable cell that fits. */
        private fun crowd(
            solver: Solver,
            frame: Frame,
            view: LobbyEntrance.View,
            stage: LobbyStage,
            lanterns: List<BlockPos>,
        ): List<LobbySlot> {
            val crowd = Crowd(solver, frame, view, stage, lanterns)
            // Authored crowd spots are offsets from the crowd line. Each one searches 25 columns
            // in two rings, four blocks up and down.
            for ((lateral, depth) in CROWD_SPOTS) {
                if (crowd.full()) break
                spiral(CROWD_SEARCH) { dx, dz ->
                    solver.ground(crowd.near(lateral, depth).offset(dx, 0, dz), CROWD_RISE, crowd.reachable)
                        ?.takeIf { crowd.fits(it) }
                }?.let { crowd.add(it) }
            }
            if (!crowd.full()) {
                // Nearest rows and the middle first.
                val spare = ArrayList<Pair<BlockPos, Double>>()
                // 29 lateral × 13 depth columns give 377 candidates.
                for (lateral in -CROWD_WIDTH..CROWD_WIDTH) {
                    for (depth in 0..CROWD_REACH) {
                        val cell = solver.ground(crowd.near(lateral.toDouble(), depth.toDouble()), CROWD_RISE, crowd.reachable)
                            ?: continue
                        // The sort key is depth plus a quarter of the sideways offset, so one row
                        // deeper costs the same as four columns sideways.
                        spare.add(cell to depth + abs(lateral) * 0.25)
                    }
                }
                for ((cell, _) in spare.sortedBy { it.second }.take(CROWD_TRIES)) {
                    if (crowd.full()) break
                    if (crowd.fits(cell)) crowd.add(cell)
                }
            }
            return crowd.slots()
        }

        /** Lantern cells around the party, kept clear of the party members' feet. */
        private fun lanternCells(solver: Solver, frame: Frame, stage: LobbyStage): List<BlockPos> =
            LANTERN_OFFSETS.mapNotNull { (lateral, depth) ->
                val near = LobbyCompat.blockAt(frame.project(lateral, depth, stage.spot.y.toDouble()))
                // A lantern within 1.6 blocks, horizontally, of any member's feet is dropped, so
                // an offset may yield no lantern.
                solver.surface(near, 3, 3)?.takeIf { cell ->
                    stage.slots.none { hypot(it.pos.x - cell.x - 0.5, it.pos.z - cell.z - 0.5) < LANTERN_GAP }
                }
            }

        /** A lantern post's screen rectangle. */
        private fun post(view: LobbyEntrance.View, cell: BlockPos): Box {
            val low = pixels(view, Vec3(cell.x + 0.5, cell.y.toDouble(), cell.z + 0.5))
            val high = pixels(view, Vec3(cell.x + 0.5, cell.y + POST_HEIGHT, cell.z + 0.5))
            // One block on screen: the pixel height of the 3-block post divided by three, split
            // evenly to either side.
            val half = (low.second - high.second) / POST_HEIGHT / 2.0
            return Box(low.first - half, high.second, low.first + half, low.second)
        }

        /** The first crane start (orbit, distance, pitch) whose whole path stays clear. */
        private fun crane(level: BlockGetter, stage: LobbyStage): Triple<Double, Double, Double> {
            for (reach in CRANE_REACH) {
                for (orbit in CRANE_ORBITS) {
                    // Samples 0 to 24 inclusive give 25 points, so both the start and the final
                    // framing are tested. Distances run far to near, and at each one the orbits
                    // ±38 come before ±22 and 0.
                    if ((0..CRANE_SAMPLES).all {
                            craneClear(level, stage, orbit, reach, CRANE_PITCH, it.toDouble() / CRANE_SAMPLES)
                        }
                    ) {
                        return Triple(orbit, reach, CRANE_PITCH)
                    }
                }
            }
            // When no path is clear, the crane starts at the stage framing and does not move.
            return Triple(0.0, stage.distance, stage.pitch.toDouble())
        }

        /** Whether the crane camera at this point of its eased path is in clear air with sight of the aim. */
        private fun craneClear(
            level: BlockGetter,
            stage: LobbyStage,
            orbit: Double,
            reach: Double,
            startPitch: Double,
            progress: Double,
        ): Boolean {
            // Ease-out cubic: at half the time, 87.5% of the move is done.
            val eased = 1.0 - (1.0 - progress) * (1.0 - progress) * (1.0 - progress)
            val distance = reach + (stage.distance - reach) * eased
            val pitch = Math.toRadians(startPitch + (stage.pitch - startPitch) * eased)
            // The orbit unwinds to zero, so the last sample uses the stage's own yaw.
            val yaw = Math.toRadians(stage.yaw + orbit * (1.0 - eased))
            val look = Vec3(-sin(yaw) * cos(pitch), -sin(pitch), cos(yaw) * cos(pitch))
            val camera = stage.aim.subtract(look.scale(distance))
            // The aim must be visible to within 1.5 blocks of the current camera distance.
            return clearAir(level, camera) && this.reach(level, camera, stage.aim) >= distance - CRANE_MARGIN
        }

        /** The camera yaw that faces the second point from the first. */
        private fun lookYaw(from: Vec3, towards: Vec3): Float =
            Math.toDegrees(atan2(-(towards.x - from.x), towards.z - from.z)).toFloat()

        /** Sky-open ground cells near the anchor, most walkable surroundings first. */
        private fun openSpots(solver: Solver, anchor: BlockPos): List<Pair<BlockPos, Int>> {
            val scored = ArrayList<Pair<BlockPos, Int>>()
            // Every second column over ±18 gives 19 × 19 = 361 columns, each searched 8 blocks up
            // and down.
            for (dx in -SPOT_SEARCH_RADIUS..SPOT_SEARCH_RADIUS step SPOT_STEP) {
                for (dz in -SPOT_SEARCH_RADIUS..SPOT_SEARCH_RADIUS step SPOT_STEP) {
                    val spot = solver.surface(anchor.offset(dx, 0, dz), 8, 8) ?: continue
                    if (skyShare(solver, spot) < MIN_SKY_SHARE) continue
                    scored.add(spot to openArea(solver, spot))
                }
            }
            // Only the 16 spots with the most walkable surroundings go on to the heading search.
            return scored.sortedByDescending { it.second }.take(TOP_SPOTS)
        }

        /** Share of surrounding standable cells with open sky: open ground versus forest floor. */
        private fun skyShare(solver: Solver, spot: BlockPos): Double {
            var cells = 0
            var open = 0
            for (dx in -SKY_RADIUS..SKY_RADIUS) for (dz in -SKY_RADIUS..SKY_RADIUS) {
                val cell = solver.surface(spot.offset(dx, 0, dz), 2, 2) ?: continue
                cells++
                if (solver.open(cell)) open++
            }
            // With no standable cells the share is 0, which fails MIN_SKY_SHARE.
            return if (cells == 0) 0.0 else open.toDouble() / cells
        }

        /** How much walkable ground surrounds the spot: a courtyard against a corridor end. */
        private fun openArea(solver: Solver, spot: BlockPos): Int {
            var cells = 0
            for (dx in -OPEN_AREA_RADIUS..OPEN_AREA_RADIUS) for (dz in -OPEN_AREA_RADIUS..OPEN_AREA_RADIUS) {
                // Counts columns of the 13 × 13 square that have a standable cell within one block
                // of the spot's height, 169 at most.
                if ((-1..1).any { height -> solver.canStand(spot.offset(dx, height, dz)) }) cells++
            }
            return cells
        }

        /** Distance from `from` toward `to` before a block gets in the way. */
        fun reach(level: BlockGetter, from: Vec3, to: Vec3): Double {
            val hit = clip(level, from, to)
            return if (hit.type == HitResult.Type.MISS) from.distanceTo(to) else from.distanceTo(hit.location)
        }

        /**
         * Visual block shapes with fluids ignored, so water never blocks a sight line.
         */
        private fun clip(level: BlockGetter, from: Vec3, to: Vec3): BlockHitResult = level.clip(
            ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, CollisionContext.empty()),
        )

        /**
         * Whether a player could occupy feet exactly here: solid ground below, and no collision
         * or fluid in the cell and the one above.
         */
        fun canStand(level: BlockGetter, cell: BlockPos): Boolean {
            val ground = level.getBlockState(cell.below())
            // The ground needs a collision shape, so air and plants give no footing.
            if (ground.getCollisionShape(level, cell.below()).isEmpty) return false
            // Ground holding a fluid is no footing.
            if (!level.getFluidState(cell.below()).isEmpty) return false
            return listOf(cell, cell.above()).all {
                level.getBlockState(it).getCollisionShape(level, it).isEmpty &&
                    level.getFluidState(it).isEmpty
            }
        }

        /** Whether a cell has no collision and no fluid. */
        private fun clear(level: BlockGetter, cell: BlockPos): Boolean = level.getBlockState(cell).getCollisionShape(level, cell).isEmpty &&
            level.getFluidState(cell).isEmpty

        /** Ground a party member may stand on. */
        private fun firmGround(level: BlockGetter, cell: BlockPos): Boolean {
            val ground = level.getBlockState(cell.below())
            // Leaves, fences and walls make poor footing; cacti, magma and campfires hurt.
            return !ground.`is`(BlockTags.LEAVES) && !ground.`is`(BlockTags.FENCES) &&
                !ground.`is`(BlockTags.WALLS) &&
                !ground.`is`(Blocks.CACTUS) &&
                !ground.`is`(Blocks.MAGMA_BLOCK) && !ground.`is`(BlockTags.CAMPFIRES)
        }

        /** Height of the standable surface under a foot cell. */
        private fun floor(level: BlockGetter, cell: BlockPos): Double {
            val ground = cell.below()
            // Under a foot cell at y 64, a bottom slab gives 63.5 and a full block gives 64.0.
            return ground.y + level.getBlockState(ground).getCollisionShape(level, ground).max(Direction.Axis.Y)
        }

        /** The audience's fit rules around the placed party: same tests, crowd measures. */
        private class Crowd(
            val solver: Solver,
            val frame: Frame,
            val view: LobbyEntrance.View,
            val stage: LobbyStage,
            val lanterns: List<BlockPos>,
        ) {
            private val level = solver.level
            private val front = stage.slots.map { LobbyCompat.blockAt(it.pos) }
            /**
             * The crowd line sits 3.5 blocks behind the deepest member, and fits accepts cells up
             * to half a block in front of it.
             */
            val line = front.maxOf(frame::depthOf) + LobbyStage.Companion.CROWD_GAP
            /**
             * The leader's feet height; crowd spots are projected onto it.
             */
            val floor = stage.slots.first().pos.y
            val reachable = solver.walkable(stage.spot)
            val cells = ArrayList<BlockPos>(LobbyStage.Companion.CROWD_MAX)
            /**
             * Starts with the party's figures, so crowd members may not overlap the party on
             * screen either.
             */
            private val figures = stage.slots.mapTo(ArrayList()) { figure(view, it.pos) }

            fun full(): Boolean = cells.size >= LobbyStage.Companion.CROWD_MAX

            fun fits(cell: BlockPos): Boolean {
                if (frame.depthOf(cell) < line - 0.5 ||
                    cells.any { planar(it, cell) < LobbyStage.Companion.CROWD_SPACE } ||
                    lanterns.any { planar(it, cell) < LobbyStage.Companion.LANTERN_GAP }
                ) return false
                // Crowd cells need only headroom, not open sky, and only loose support.
                if (!level.getBlockState(cell.above(2)).isAir || !solver.settled(cell, loose = true)) return false
                val feet = feetOf(level, cell)
                val figure = figure(view, feet)
                if (LobbyStage.Companion.underInterface(figure) || figures.any { figure.clashes(it) }) return false
                val depth = LobbyStage.Companion.depthOf(view, feet)
                if (lanterns.any {
                        // The same rule as in finish: a lantern nearer the camera whose post
                        // covers this body rules the cell out.
                        LobbyStage.Companion.depthOf(view, Vec3(it.x + 0.5, it.y.toDouble(), it.z + 0.5)) <
                            depth && LobbyStage.Companion.post(view, it).hits(figure.body)
                    }
                ) return false
                return LobbyStage.Companion.seen(level, view, feet)
            }

            fun add(cell: BlockPos) {
                cells.add(cell)
                figures.add(LobbyStage.Companion.figure(view, LobbyStage.Companion.feetOf(level, cell)))
            }

            fun near(right: Double, ahead: Double): BlockPos = LobbyCompat.blockAt(frame.project(right, line + ahead, floor))

            fun slots(): List<LobbySlot> {
                val focal = stage.slots.first().pos
                return cells.map { cell ->
                    val feet = LobbyStage.Companion.feetOf(level, cell)
                    val direct = LobbyStage.Companion.lookYaw(feet, view.camera)
                    // Crowd members turn 45% of the way toward the leader; party members turn 30%.
                    LobbySlot(feet, direct + Mth.wrapDegrees(LobbyStage.Companion.lookYaw(feet, focal) - direct) * LobbyStage.Companion.CROWD_TURN)
                }
            }
        }
    }
}
