package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.particles.BlockParticleOption
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.resources.Identifier
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.Vec3
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.emotes.Emote
import org.melmevik.polyplus.client.emotes.EmoteBundles
import java.util.Random
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

/**
 * Plans how lobby avatars enter the scene: running in from cells the camera cannot see,
 * or dropping in from above when no such route is found.
 */
object LobbyEntrance {
    // Assets / emotes

    private val animations: Map<String, Emote> by lazy {
        // A missing resource leaves the map empty, so both emotes are null and wave does nothing.
        LobbyEntrance::class.java
            .getResourceAsStream("/assets/polyplus/lobby/entrance.animation.json")
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?.let { json -> EmoteBundles.fromAnimations(json) { Identifier.fromNamespaceAndPath("polyplus", "lobby/${it.removePrefix("animation.lobby.")}") } }
            ?: emptyMap()
    }

    private fun emote(name: String): Emote? = animations["animation.lobby.$name"]

    private val waveEmote: Emote? by lazy { emote("wave") }
    private val fallEmote: Emote? by lazy { emote("fall") }

    /** Plays the wave emote and lets the avatar's gaze follow it for the emote's length. */
    fun wave(avatar: LobbyAvatar) {
        val emote = waveEmote ?: return
        (avatar as PlayerEmotesAccess).`polyplus$emoteController`().play(emote)
        avatar.gaze.wave(emote.lengthSeconds.toDouble())
    }

    /** The fall emote. Null when the animation is absent. */
    fun fallPose(): Emote? = fallEmote

    // Starts every avatar's entrance: a run from a hidden cell when one is found,
    // otherwise a drop from above.
    fun plan(
        level: ClientLevel,
        avatars: List<LobbyAvatar>,
        standing: List<LobbyAvatar>,
        fromTick: Long = 0L,
        viewAt: (Double) -> View,
    ) {
        val planner = Planner(level, standing, viewAt)

        var dropped = 0
        avatars.forEachIndexed { index, avatar ->
            val route = planner.fromCover(avatar)
            if (route == null) {
                dropped++
                avatar.begin(
                    DropIn(
                        start = fromTick + FIRST_TICK + index * STAGGER_TICKS,
                        level = level,
                        height = headroom(level, avatar.rest.pos),
                    ),
                )
                return@forEachIndexed
            }
            // How long the run is, reeled backwards from when they are meant to stop.
            val ticks = (route.length / RUN_SPEED).toLong() + STOP_MARGIN_TICKS + route.climbs * 20
            // The start is counted back from the stop tick, so runs end five ticks apart. For
            // example, a 5.4-block run takes 20 + 6 = 26 ticks, so slot 2 starts at 46 + 10 - 26 =
            // 30. Slot 0 would get 20, is raised to 24, and stops late.
            avatar.begin(
                RunIn(
                    start = fromTick +
                        (FIRST_STOP_TICK + index * STAGGER_TICKS - ticks)
                            .coerceAtLeast(FIRST_TICK),
                    level = level,
                    route = route,
                ),
            )
        }
        LOBBY_LOGGER.debug(
            "Entrance: {} run in, {} drop in", avatars.size - dropped, dropped,
        )
    }

    /**
     * Moves an avatar to a new slot and runs it there from where it stands, or straight
     * across when no route is found.
     */
    fun walk(
        level: ClientLevel,
        avatar: LobbyAvatar,
        slot: LobbySlot,
        standing: List<LobbyAvatar>,
        fromTick: Long,
        viewAt: (Double) -> View,
    ) {
        // The position is read before moveTo, and between runs after it, because the search aims
        // at avatar.rest.pos.
        val at = avatar.position()
        avatar.moveTo(slot)
        val path = Planner(level, standing, viewAt).between(avatar, at)
            ?: LobbyRoute(listOf(at, slot.pos))
        avatar.travel(RunIn(start = fromTick, level = level, route = path, turning = true))
    }

    /** Highest drop, in blocks, when nothing above the slot stops it sooner. */
    private const val DROP_HEIGHT = 15

    /** The clear air above the feet, measured from the floor the feet stand in. */
    private fun headroom(level: ClientLevel, feet: Vec3): Double {
        // The search starts two blocks up, above a standing body. A solid block at dy 5 gives a
        // drop of 5, and none up to 15 gives 15.
        val floor = LobbyCompat.blockAt(feet)
        return ((2..DROP_HEIGHT).firstOrNull { dy ->
            !level.getBlockState(floor.above(dy)).getCollisionShape(level, floor.above(dy)).isEmpty()
        } ?: DROP_HEIGHT).toDouble()
    }

    /** Falls no longer than this raise no landing particles. */
    private const val SAFE_FALL = 3.0
    private const val LANDING_PARTICLES = 150.0
    private const val LANDING_BASE = 0.2
    private const val LANDING_SPAN = 15.0
    private const val LANDING_CAP = 2.5
    private const val LANDING_SPEED = 0.15

    /** Bursts of the floor where somebody who has been falling for a while hits it. */
    fun land(level: ClientLevel, feet: Vec3, fallen: Double) {
        // For example, a 7.5-block fall gives power 4 and 150 × min(0.2 + 4/15, 2.5) = 70
        // particles. The cap of 375 is reached from power 35.
        val power = (fallen - SAFE_FALL).toInt()
        if (power <= 0) return
        if (!LobbyScene.particlesAllowed()) return
        val count = (LANDING_PARTICLES * min(LANDING_BASE + power / LANDING_SPAN, LANDING_CAP)).toInt()
        val particles = Minecraft.getInstance().particleEngine
        val random = Random()
        val option = BlockParticleOption(
            ParticleTypes.BLOCK,
            groundState(level, feet),
        )
        repeat(count) {
            particles.createParticle(
                option,
                feet.x, feet.y, feet.z,
                random.nextGaussian() * LANDING_SPEED,
                random.nextGaussian() * LANDING_SPEED,
                random.nextGaussian() * LANDING_SPEED,
            )
        }
    }

    private fun groundState(level: ClientLevel, feet: Vec3): BlockState {
        val pos = LobbyCompat.blockAt(feet)
        val here = level.getBlockState(pos)
        // Feet resting on a full block sit in the air cell above it, so the block below gives the
        // particle texture.
        return if (here.isAir) level.getBlockState(pos.below()) else here
    }

    /** Run speed, in blocks per tick. */
    const val RUN_SPEED = 0.27

    // The search

    /** A camera pose, used to test whether a point can be seen. */
    data class View(
        val camera: Vec3,
        val look: Vec3,
        val right: Vec3,
        val up: Vec3,
        val tanHalf: Double,
        val aspect: Double,
    )

    /** Builds a view from a camera position, yaw and pitch in degrees, vertical fov and aspect ratio. */
    fun view(camera: Vec3, yaw: Double, pitch: Double, fov: Float, aspect: Double): View {
        val yawRad = Math.toRadians(yaw)
        val pitchRad = Math.toRadians(pitch)
        /**
         * With yaw 0 and pitch 0, look is (0, 0, 1) and right is (-1, 0, 0), so up = right × look
         * = (0, 1, 0). Positive pitch looks down.
         */
        val look = Vec3(-sin(yawRad) * cos(pitchRad), -sin(pitchRad), cos(yawRad) * cos(pitchRad))
        val right = Vec3(-cos(yawRad), 0.0, -sin(yawRad))
        val up = right.cross(look)
        return View(camera, look, right, up, tan(Math.toRadians(fov / 2.0)), aspect)
    }

    /** Widens the frame a little, so points near its edge count as seen. */
    private const val FRAME_PAD = 1.02

    /** Times at which the camera is sampled when judging cover. */
    private val VIEW_TIMES = listOf(1.1, 1.8, 2.6, 5.0)

    private const val MIN_ROUTE_STEPS = 7   // a run-in is at least this many cells long

    /** Hidden all the way down, not just standing up. */
    private val BODY_HEIGHTS = listOf(0.2, 1.0, 1.8)

    private const val MAX_ROUTE_STEPS = 16  // deepest the cover search goes

    private const val START_GAP = 3         // smallest Manhattan distance between two run-in starts

    /** Spacing of the samples along a straight line. */
    private const val LINE_STEP = 0.3

    /** Cells expanded before the cover search gives up. */
    private const val SEARCH_LIMIT = 2400

    /** Cells expanded before the walk search gives up. */
    private const val WALK_LIMIT = 6000

    // The planner

    // Earliest entrance tick, and the tick the first run-in should stop on.
    private const val FIRST_TICK = 24L
    private const val FIRST_STOP_TICK = 46L
    private const val STAGGER_TICKS = 5L
    // Extra ticks allowed for stopping at the end of a run.
    private const val STOP_MARGIN_TICKS = 6L

    // Deepest drop looked for below the feet.
    private const val MAX_DROP = 1.6
    // Same floor, up to float wobble.
    private const val LEVEL_MATCH = 0.01

    /** Searches the floor for routes that start out of the camera's view. */
    private class Planner(
        private val level: ClientLevel,
        avatars: List<LobbyAvatar>,
        viewAt: (Double) -> View,
    ) {
        private val views = VIEW_TIMES.map(viewAt)
        private val walkable = HashMap<BlockPos, Boolean>()
        private val cover = HashMap<BlockPos, Boolean>()
        /**
         * Slot positions are fixed when the planner is built. blockedBySlot skips the avatar's own
         * slot by identity.
         */
        private val slots = avatars.map { it.rest.pos }

        /** Start cells already handed out, so run-ins do not share one. */
        private val starts = ArrayList<BlockPos>()

        fun fromCover(avatar: LobbyAvatar): LobbyRoute? {
            val cells = search(avatar) ?: return null
            // Record the start before the next avatar is planned, so later searches keep START_GAP
            // away from it. The plan order therefore decides who gets the best cover.
            starts.add(cells.first())
            return route(cells, avatar)
        }

        private fun search(avatar: LobbyAvatar): List<BlockPos>? {
            // The cell the slot stands in.
            val from = LobbyCompat.blockAt(avatar.rest.pos.x, avatar.rest.pos.y + 0.6, avatar.rest.pos.z)
            // The +0.6 picks the cell the feet occupy. Feet on a slab top at 63.5 give 64.1, so
            // cell 64. Feet on a full block at 64.0 give 64.6, also cell 64.
            val parents = HashMap<BlockPos, BlockPos>()
            val steps = hashMapOf(from to 0)
            val queue = ArrayDeque(listOf(from))
            var veiled: BlockPos? = null
            var expanded = 0

            while (queue.isNotEmpty() && expanded++ < SEARCH_LIMIT) {
                val cell = queue.removeFirst()
                val depth = steps.getValue(cell)

                // Far enough away, out of every view, and not beside another start.
                if (depth >= MIN_ROUTE_STEPS && hidden(cell) && !taken(cell)) {
                    veiled = cell
                    break
                }
                // Cells at MAX_ROUTE_STEPS are still tested for cover above, but they are not
                // expanded.
                if (depth >= MAX_ROUTE_STEPS) continue

                for (next in neighbours(cell)) {
                    // The steps map doubles as the visited set, so breadth-first order gives each
                    // cell its fewest steps.
                    if (next in steps || blockedBySlot(next, avatar)) continue
                    steps[next] = depth + 1
                    parents[next] = cell
                    queue.add(next)
                }
            }

            // This walks the parents back from the hidden cell to the slot cell, which has no
            // parent, so the list runs from the start to the slot.
            return veiled?.let { end -> generateSequence(end) { parents[it] }.toList() }
        }

        /** A route from `from` to the avatar's own slot, or null when none is found. */
        fun between(avatar: LobbyAvatar, from: Vec3): LobbyRoute? {
            // The same +0.6 lift as in the cover search, so slabs and full blocks map to the cell
            // above.
            val start = LobbyCompat.blockAt(from.x, from.y + 0.6, from.z)
            val goal = LobbyCompat.blockAt(avatar.rest.pos.x, avatar.rest.pos.y + 0.6, avatar.rest.pos.z)
            val parents = HashMap<BlockPos, BlockPos>()
            val queue = ArrayDeque(listOf(start))
            val seen = hashSetOf(start)
            var expanded = 0
            var reached: BlockPos? = null
            while (queue.isNotEmpty() && expanded++ < WALK_LIMIT) {
                val cell = queue.removeFirst()
                // Stopping beside the goal is enough, since route() replaces the last point with
                // the slot itself.
                if (cell.distManhattan(goal) <= 1) {
                    reached = cell
                    break
                }
                // Here the walk goes from cell to next, so the climb is tested that way round. The
                // cover search grows out from the slot, so it tests the reverse.
                for (next in neighbours(cell, outward = true)) {
                    if (!seen.add(next) || blockedBySlot(next, avatar)) continue
                    parents[next] = cell
                    queue.add(next)
                }
            }
            reached ?: return null
            val cells = generateSequence(reached) { parents[it] }.toList().asReversed()
            // Already beside the slot.
            if (cells.size < 2) return null
            return route(cells, avatar, from)
        }

        private fun neighbours(cell: BlockPos, outward: Boolean = false): List<BlockPos> {
            val out = ArrayList<BlockPos>(4)
            for (direction in Direction.Plane.HORIZONTAL) {
                val step = cell.relative(direction)
                // Level first, then one up, then one down.
                val next = listOf(step, step.above(), step.below()).firstOrNull {
                    // Take the first open cell that the step can climb, trying level, then up,
                    // then down.
                    open(it) && if (outward) climbable(cell, it) else climbable(it, cell)
                } ?: continue
                out.add(next)
            }
            return out
        }

        /** Whether to take a step from one cell to the next, whichever way is being walked. */
        private fun climbable(from: BlockPos, to: BlockPos): Boolean {
            val floor = height(from)
            val rise = height(to) - floor
            if (rise <= 0.6) return true
            // Higher steps are a hop, and need headroom above the feet.
            return rise <= 1.2 &&
                level.obstacle(from.x + 0.5, from.z + 0.5, floor, 1.8 + rise + 0.15) == null
        }

        private fun height(cell: BlockPos): Double {
            val floor = cell.below()
            // The floor's top surface: a bottom slab in block 63 gives 63.5.
            return floor.y + level.getBlockState(floor).getCollisionShape(level, floor).max(Direction.Axis.Y)
        }

        private fun open(pos: BlockPos): Boolean = walkable.getOrPut(pos) {
            LobbyStage.canStand(level, pos)
        }

        /** Whether a cell is too close to a start already handed out. */
        private fun taken(cell: BlockPos): Boolean =
            starts.any { it.distManhattan(cell) < START_GAP }

        private fun blockedBySlot(cell: BlockPos, avatar: LobbyAvatar): Boolean =
            blockedBySlot(Vec3(cell.x + 0.5, cell.y.toDouble(), cell.z + 0.5), avatar)

        /** Whether a point is on another avatar's slot. */
        private fun blockedBySlot(point: Vec3, avatar: LobbyAvatar): Boolean =
            slots.any { slot ->
                slot !== avatar.rest.pos &&
                    hypot(slot.x - point.x, slot.z - point.z) < SLOT_CLEARANCE &&
                    abs(slot.y - point.y) < 2.0
            }

        /**
         * Hidden only if every sampled camera time misses all three body heights. The result is
         * cached per cell.
         */
        private fun hidden(cell: BlockPos): Boolean = cover.getOrPut(cell) {
            views.all { view ->
                BODY_HEIGHTS.all { dy ->
                    concealed(view, Vec3(cell.x + 0.5, cell.y + dy, cell.z + 0.5))
                }
            }
        }

        /** Whether a point is outside the view's frame or behind something. */
        private fun concealed(view: View, point: Vec3): Boolean {
            val offset = point.subtract(view.camera)
            val depth = offset.dot(view.look)
            // Behind the eye, or so close they are beside it, is not a shot.
            if (depth <= 0.1) return true
            // Half-height of the frame at this depth. At depth 10 with a 70° fov, 10 × tan 35° ×
            // 1.02 ≈ 7.14, and the width is that times aspect.
            val half = depth * view.tanHalf * FRAME_PAD
            if (abs(offset.dot(view.up)) > half) return true
            if (abs(offset.dot(view.right)) > half * view.aspect) return true
            // A point counts as hidden when the sightline stops more than 0.6 short of it.
            return LobbyStage.reach(level, view.camera, point) < view.camera.distanceTo(point) - 0.6
        }

        private fun route(cells: List<BlockPos>, avatar: LobbyAvatar, start: Vec3? = null): LobbyRoute {
            val raw = cells.map { Vec3(it.x + 0.5, height(it), it.z + 0.5) }
            val simple = ArrayList<Vec3>()
            simple.add(start ?: raw.first())

            // Skip every cell that can be reached in a straight line.
            var index = 0
            // Greedy shortcutting: from each kept point, extend as far as a straight line stays
            // clear, then keep that point. Each pass advances at least one cell.
            while (index < raw.size - 1) {
                var reach = index + 1
                while (reach + 1 < raw.size && clear(raw[index], raw[reach + 1], avatar)) reach++
                simple.add(raw[reach])
                index = reach
            }

            // The route ends exactly on the slot.
            simple[simple.size - 1] = avatar.rest.pos
            // distinct drops a repeat when the start or the last cell already equals the slot.
            // Each rise over 0.6 adds 20 ticks in plan.
            return LobbyRoute(
                simple.distinct(),
                climbs = raw.zipWithNext().count { (below, above) -> above.y - below.y > 0.6 },
            )
        }

        /** Whether they can walk a straight line between two points, feet landing on feet. */
        private fun clear(from: Vec3, to: Vec3, avatar: LobbyAvatar): Boolean {
            val flat = hypot(to.x - from.x, to.z - from.z)

            var feet: Double? = from.y
            var last = from
            var along = 0.0
            // Running one LINE_STEP past flat, with min(along, flat), makes the endpoint the last
            // sample. For flat 1.0 the samples fall at 0, 0.3, 0.6, 0.9 and 1.0.
            while (feet != null && along < flat + LINE_STEP) {
                // A zero-length line would divide by zero in the lerp, so only the end point is
                // tested.
                val point = if (flat > 0.0) {
                    from.lerp(to, min(along, flat) / flat)
                } else {
                    to
                }

                if (blockedBySlot(point, avatar)) {
                    feet = null
                } else {
                    feet = walk(last, point, feet)
                }
                last = point
                along += LINE_STEP
            }
            // Stepping down, for example, can leave the feet off the target's floor; then the line
            // does not count as clear.
            return feet != null && abs(feet - to.y) < LEVEL_MATCH
        }

        /** Whether they can stand somewhere on the way, and where their feet go. */
        private fun walk(from: Vec3, to: Vec3, feet: Double): Double? {
            // Something to step up onto, else the ground below.
            val ledge = level.obstacle(to.x, to.z, feet)
            // A ledge takes priority over the ground. The climb is measured from the current feet.
            val stand = ledge ?: level.ground(to.x, to.z, feet, MAX_DROP) ?: return null
            val climb = stand - feet
            val clear = ledge == null ||
                (
                    climb <= 1.2 &&
                        level.obstacle(to.x, to.z, ledge) == null &&
                        // A hop needs the air above the feet, not just the spot landed on.
                        (climb <= 0.6 || level.obstacle(from.x, from.z, feet, 1.8 + climb + 0.15) == null)
                )

            // No standing in fluid.
            val wet = level.getFluidState(LobbyCompat.blockAt(to.x, stand + 0.001, to.z)).isEmpty

            return if (clear && wet) stand else null
        }
    }

    private const val SLOT_CLEARANCE = 0.85
}
