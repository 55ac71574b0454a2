/*
 * Plans how lobby avatars reach their slots while staying out of the camera's sight. The Level
 * helpers measure collision tops with a player-sized box, above the feet for obstacles and below
 * them for ground. For each avatar, plan runs a breadth-first search outward from the avatar's
 * slot to a cell hidden from every sampled camera view. It smooths that path into a route and
 * starts a run timed so arrivals are staggered. An avatar with no hidden cell drops in from above.
 * walk and stroll search from the current position toward the slot instead; landing, land and
 * headroom handle drops.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_34399650 as Level
import net.minecraft.unmapped.C_82690114 as AABB
import androidx.compose.runtime.internal.StabilityInferred
import java.util.Random
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_15815210
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_28786548
import net.minecraft.unmapped.C_32594356
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_42232651
import net.minecraft.unmapped.C_94584382
import org.melmevik.polyplus.client.bedrock.animation.BedrockAnimation
import org.melmevik.polyplus.client.bedrock.animation.BedrockAnimationParser
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.emotes.Emote

/** Player collision half-width and body height (metres). */
private const val HALF_WIDTH = 0.3

private const val BODY_HEIGHT = 1.8

/** Rise a player walks up without jumping. */
private const val PLAYER_STEP = 0.6

/** The tallest ledge a jump can climb. */
private const val MAX_RISE = 1.2

private const val HEADROOM = 0.15

/** Keeps the box just off the face it is measured from. */
private const val SNAP = 1e-3

/**
 * The highest collision top inside the player's body box just above [feet],
 * or null when nothing is in the way.
 */
internal fun Level.obstacle(x: Double, z: Double, feet: Double, height: Double = BODY_HEIGHT): Double? {
    // The box starts SNAP above the feet so the floor being stood on is not counted; with feet at
    // 64.0 it spans 64.001 to 65.8.
    val box = AABB(x - HALF_WIDTH, feet + SNAP, z - HALF_WIDTH, x + HALF_WIDTH, feet + height, z + HALF_WIDTH)
    return highest(box)
}

/**
 * The highest supporting top at or below [feet] within [depth] drop, or null
 * when there is nothing to stand on.
 */
internal fun Level.ground(x: Double, z: Double, feet: Double, depth: Double): Double? {
    // The box reaches SNAP above the feet so a floor exactly at foot height still counts as
    // support.
    val box = AABB(x - HALF_WIDTH, feet - depth, z - HALF_WIDTH, x + HALF_WIDTH, feet + SNAP, z + HALF_WIDTH)
    return highest(box)
}

/** The highest block top inside [box], or null when nothing collides there. */
private fun Level.highest(box: AABB): Double? = m_85066240(box).maxOfOrNull { it.f_98553650 }

@StabilityInferred(parameters = 1)
public object LobbyEntrance {
    /**
     * Metres per tick; plan divides a route's length by this same figure to estimate how many
     * ticks the run takes.
     */
    public const val RUN_SPEED: Double = 0.27

    private const val MAX_FALL: Double = 24.0

    /**
     * Loaded on first use. A missing resource yields an empty map, so both emotes become null and
     * wave does nothing.
     */
    private val ANIMATIONS: Map<String, BedrockAnimation> by lazy {
        LobbyEntrance::class.java.getResourceAsStream("/assets/polyplus/lobby/entrance.animation.json")
            ?.use { BedrockAnimationParser.parseStream(it) }?.animations ?: emptyMap() }

    /**
     * Entrance timing in ticks: runs and drops start no earlier than 24 after fromTick. Runs aim
     * to finish at 46, plus 6 per climb, and each later avatar index shifts its times by 5.
     */
    private const val FIRST_TICK: Long = 24L

    private const val FIRST_STOP_TICK: Long = 46L

    private const val STAGGER_TICKS: Long = 5L

    private const val STOP_MARGIN_TICKS: Long = 6L

    /**
     * search accepts a cover cell only at 7 or more steps from the slot and stops expanding at 16
     * steps.
     */
    private const val MIN_ROUTE_STEPS: Int = 7

    private const val MAX_ROUTE_STEPS: Int = 16

    /**
     * Caps on dequeued cells for search and between, bounding the work when no answer exists.
     */
    private const val SEARCH_LIMIT: Int = 2400

    private const val WALK_LIMIT: Int = 6000

    /**
     * Two starting cells must be at least this Manhattan distance apart.
     */
    private const val START_GAP: Int = 3

    /**
     * Widens the frame by 2% so points just past the screen edge still count as visible.
     */
    private const val FRAME_PAD: Double = 1.02

    /**
     * Horizontal radius around another avatar's slot that routes must keep out of.
     */
    private const val SLOT_CLEARANCE: Double = 0.85

    /**
     * Sampling interval along a straight walk.
     */
    private const val LINE_STEP: Double = 0.3

    private const val MAX_DROP: Double = 1.6

    private const val LEVEL_MATCH: Double = 0.01

    /**
     * Most blocks scanned upward for drop-in headroom.
     */
    private const val DROP_HEIGHT: Int = 15

    /**
     * Falls up to this many blocks raise no dust.
     */
    private const val SAFE_FALL: Double = 3.0

    private const val LANDING_PARTICLES: Double = 150.0

    private const val LANDING_BASE: Double = 0.2

    private const val LANDING_SPAN: Double = 15.0

    private const val LANDING_CAP: Double = 2.5

    private const val LANDING_SPEED: Double = 0.15

    /**
     * Seconds passed to viewAt; a cell counts as hidden only if every one of these views misses
     * it.
     */
    private val VIEW_TIMES: List<Double> = listOf(1.1, 1.8, 2.6, 5.0)

    /**
     * Heights above the cell floor tested for visibility, covering feet, body and head.
     */
    private val BODY_HEIGHTS: List<Double> = listOf(0.2, 1.0, 1.8)

    private val waveEmote: Emote? by lazy { emote("wave") }

    private val fallEmote: Emote? by lazy { emote("fall") }

    /**
     * Looks up "animation.lobby.<name>"; returns null when that animation is absent.
     */
    private fun emote(name: String): Emote? {
        val animation = ANIMATIONS["animation.lobby.$name"]
        return animation?.let { found -> Emote(C_22168528("polyplus", "lobby/$name"), found) } }

    public fun wave(avatar: LobbyAvatar) {
        val emote = waveEmote?: return
        val controller = (avatar as PlayerEmotesAccess).`polyplus$emoteController`()
        controller.play(emote)
        // The gaze is given the emote length in seconds, ticks divided by 20.
        avatar.gaze.wave(emote.animation.lengthTicks / 20.0F)
    }

    public fun fallPose(): Emote? {
        return fallEmote
    }

    /**
     * One Planner serves every avatar, so starts taken by earlier avatars push later ones apart;
     * list order matters.
     */
    public fun plan(level: C_34399650, avatars: List<LobbyAvatar>, standing: List<LobbyAvatar>, fromTick: Long = 0L, viewAt: (Double) -> View) {
        val planner = Planner(level, standing, viewAt)
        var dropped = 0
        avatars.forEachIndexed { index, avatar ->
            val route = planner.fromCover(avatar)
            if (route == null) {
                dropped++
                avatar.begin(DropIn(fromTick + 24L + index * 5L, level, headroom(level, avatar.rest.pos)))
                return@forEachIndexed
            }
            // Example: a route of 5.4 m with one climb gives 20 + 6 + 20 = 46 ticks. At index 2
            // that is 46 + 10 - 46 = 10, raised to 24. A 2.7 m flat route at index 0 gives 16
            // ticks and starts at 30, ending near tick 46.
            val ticks = ((route.length / 0.27).toLong() + (6L + route.climbs * 20))
            avatar.begin(RunIn(fromTick + ((46L + index * 5L - ticks)).coerceAtLeast(24L), level, route))
        }
        LOBBY_LOGGER.debug("Entrance: {} run in, {} drop in", avatars.size - dropped, dropped)
    }

    public fun walk(level: C_34399650, avatar: LobbyAvatar, slot: LobbySlot, standing: List<LobbyAvatar>, fromTick: Long, viewAt: (Double) -> View) {
        // The position is read before moveTo, so the route starts where the avatar stands now.
        // between aims at avatar.rest.pos as it is after moveTo.
        val from = (avatar as C_42232651).position()
        avatar.moveTo(slot)
        val walker = Planner(level, standing, viewAt)
        // With no found path the route is a straight segment to the slot.
        val route = walker.between(avatar, from)?: LobbyRoute(listOf(from, slot.pos))
        avatar.travel(RunIn(fromTick, level, route, true))
    }

    public fun stroll(level: C_34399650, avatar: LobbyAvatar, standing: List<LobbyAvatar>, fromTick: Long, viewAt: (Double) -> View): Boolean {
        val from = (avatar as C_42232651).position()
        val walker = Planner(level, standing, viewAt)
        val route = walker.between(avatar, from)?: LobbyRoute(listOf(from, avatar.rest.pos))
        avatar.travel(RunIn(fromTick, level, route, true))
        // Always returns true, including when the straight-line fallback is used.
        return true
    }

    /**
     * Returns null when the body box at the feet is blocked, when no ground lies within 24 below,
     * when the supporting block has no collision shape or when any fluid lies between it and the
     * feet.
     */
    public fun landing(level: C_34399650, feet: C_94584382): Double? {
        if (level.obstacle(feet.f_96140729, feet.f_88390642, feet.f_95060918) != null) {
            return null
        }
        val groundY = level.ground(feet.f_96140729, feet.f_88390642, feet.f_95060918, 24.0)?: return null
        // Going 0.001 below the ground top picks the block that owns that top; a top at 64.0 gives
        // the block at y 63.
        val cell = LobbyCompat.blockAt(feet.f_96140729, groundY - 0.001, feet.f_88390642)
        val state = level.m_77852500(cell)
        if (state.getCollisionShape(level, cell).isEmpty()) {
            return null
        }
        val head = LobbyCompat.blockAt(feet.f_96140729, feet.f_95060918, feet.f_88390642).m_62825721()
        // No fluid anywhere between the supporting block and the feet
        for (y in cell.m_62825721()..head) {
            if (!level.getFluidState(C_32594356(cell.m_32364273(), y, cell.m_23514936())).isEmpty()) {
                return null
            }
        }
        return groundY
    }

    /**
     * Tests blocks 2 to 15 above the slot and returns the first with a collision shape. For
     * example, a ceiling block 4 up gives 4.0; with open sky it returns 15.
     */
    private fun headroom(level: C_34399650, feet: C_94584382): Double {
        val base = LobbyCompat.blockAt(feet)
        val blocked = (2..15).firstOrNull()
        { !level.m_77852500(base.above(it)).getCollisionShape(level, base.above(it)).isEmpty() }
        return((blocked?: 15)).toDouble()
    }

    public fun land(level: C_34399650, feet: C_94584382, fallen: Double) {
        // The excess over 3 blocks is truncated, so a 3.9 block fall gives 0 and no dust.
        val power = ((fallen - 3.0)).toInt()
        if (power <= 0) {
            return
        }
        if (!LobbyScene.particlesAllowed()) {
            return
        }
        // Example: a 10 block fall gives power 7 and 150 × (0.2 + 7/15) = 100 particles. The 2.5
        // cap, 375 particles, is reached from power 35.
        val count = (150.0 * (minOf(0.2 + (power / 15.0), 2.5))).toInt()
        val minecraft = Minecraft.m_20213497()
        val engine = minecraft.getParticleEngine()
        val random = Random()
        val state = groundState(level, feet)
        repeat(count) {
            val vx = random.nextGaussian() * 0.15
            val vy = random.nextGaussian() * 0.15
            val vz = random.nextGaussian() * 0.15
            LobbyCompat.blockDust(engine, state, feet.f_96140729, feet.f_95060918, feet.f_88390642, vx, vy, vz)
        }
    }

    private fun groundState(level: C_34399650, feet: C_94584382): C_15815210 {
        val pos = LobbyCompat.blockAt(feet)
        val here = level.m_77852500(pos)
        // Feet standing in an air block take their dust from the block below.
        return if (here.isAir()) level.m_77852500(pos.below()) else here
    }

    public fun view(camera: C_94584382, yaw: Double, pitch: Double, fov: Float, aspect: Double): View {
        val yawRad = Math.toRadians(yaw)
        val pitchRad = Math.toRadians(pitch)
        // Yaw 0 and pitch 0 give look (0, 0, 1) and right (-1, 0, 0); a positive pitch tilts the
        // look downward.
        val look = C_94584382(-Math.sin(yawRad) * Math.cos(pitchRad), -Math.sin(pitchRad), Math.cos(yawRad) * Math.cos(pitchRad))
        val right = C_94584382(-Math.cos(yawRad), 0.0, -Math.sin(yawRad))
        val up = right.m_19123419(look)
        // tanHalf is the tangent of half the field of view. Frame half-sizes scale with depth by
        // this value, and aspect widens the horizontal half.
        return View(camera, look, right, up, Math.tan(Math.toRadians((fov / 2.0))), aspect)
    }

    public data class View(public val camera: C_94584382,
        public val look: C_94584382,
        public val right: C_94584382,
        public val up: C_94584382,
        public val tanHalf: Double,
        public val aspect: Double) {
    }

    /**
     * Caches standability and concealment per cell for its lifetime. slots is a snapshot of the
     * standing avatars' rest positions when it is built.
     */
    private class Planner(private val level: C_34399650, avatars: List<LobbyAvatar>, viewAt: (Double) -> View) {
        private val views: List<View>
        private val walkable: HashMap<C_32594356, Boolean>
        private val cover: HashMap<C_32594356, Boolean>
        private val slots: List<C_94584382>
        private val starts: MutableList<C_32594356>
        public fun fromCover(avatar: LobbyAvatar): LobbyRoute? {
            val cells = this.search(avatar)?: return null
            // The start is recorded before routing so later searches in the same plan keep
            // START_GAP away from it.
            this.starts.add(cells.first())
            return this.route(cells, avatar)
        }

        // Breadth-first search outward from the slot for a cell hidden from every view; the path runs from that cell back to the slot
        private fun search(avatar: LobbyAvatar): List<C_32594356>? {
            val origin = LobbyCompat.blockAt(avatar.rest.pos.f_96140729, avatar.rest.pos.f_95060918 + 0.6, avatar.rest.pos.f_88390642)
            val parents = HashMap<C_32594356, C_32594356>()
            val depth = hashMapOf(origin to 0)
            val queue = ArrayDeque(listOf(origin))
            var visited = 0
            while (!queue.isEmpty()) {
                // The counter is checked before each dequeue, so at most 2400 cells are examined.
                if (visited++ >= 2400) {
                    break
                }
                val cell = queue.removeFirst()
                val steps = depth.getValue(cell)
                // Cells nearer than 7 steps are never accepted, so every start lies at least 7
                // steps along the search from the slot.
                if (steps >= 7) {
                    if (hidden(cell) && !taken(cell)) {
                        // Following parents ends at the origin, which has none, so the list runs
                        // from the hidden cell to the slot.
                        return generateSequence(cell)
                        { parents[it] }.toList()
                    }
                }
                // Cells at depth 16 are still tested as starts but not expanded.
                if (steps >= 16) {
                    continue
                }
                for (next in neighbours(cell)) {
                    // depth doubles as the visited set; cells inside another avatar's slot
                    // clearance are never entered.
                    if (depth.containsKey(next) || blockedBySlot(next, avatar)) continue
                    depth[next] = steps + 1
                    parents[next] = cell
                    queue.add(next)
                }
            }
            return null
        }

        /**
         * Searches from the current position until it reaches a cell within Manhattan distance 1
         * of the slot.
         */
        public fun between(avatar: LobbyAvatar, from: C_94584382): LobbyRoute? {
            val origin = LobbyCompat.blockAt(from.f_96140729, from.f_95060918 + 0.6, from.f_88390642)
            val target = LobbyCompat.blockAt(avatar.rest.pos.f_96140729, avatar.rest.pos.f_95060918 + 0.6, avatar.rest.pos.f_88390642)
            val parents = HashMap<C_32594356, C_32594356>()
            val queue = ArrayDeque(listOf(origin))
            val seen = hashSetOf(origin)
            var visited = 0
            while (!queue.isEmpty()) {
                if (visited++ >= 6000) {
                    break
                }
                val cell = queue.removeFirst()
                if (cell.distManhattan(target) <= 1) {
                    val cells = generateSequence(cell)
                    { parents[it] }.toList().asReversed()
                    // A single cell means the origin already sits next to the slot; null lets
                    // callers fall back to a straight segment.
                    if (cells.size < 2) {
                        return null
                    }
                    return route(cells, avatar, from)
                }
                for (next in neighbours(cell, true)) {
                    if (!seen.add(next) || blockedBySlot(next, avatar)) continue
                    parents[next] = cell
                    queue.add(next)
                }
            }
            return null
        }

        // For each horizontal direction, the first standable cell on the same level, one up or one down
        private fun neighbours(cell: C_32594356, forward: Boolean = false): List<C_32594356> {
            val found = ArrayList<C_32594356>(4)
            for (direction in C_28786548.C_48670619.f_63668067) {
                val flat = cell.relative(direction)
                val candidates = listOf(flat, flat.above(), flat.below())
                val candidate = candidates.firstOrNull()
                { open(it) && (if (forward) climbable(cell, it) else climbable(it, cell)) }
                if (candidate != null) {
                    found.add(candidate)
                }
            }
            return found
        }

        /**
         * Drops and rises up to 0.6 always pass and rises over 1.2 never do. In between, the space
         * above the start must hold the body plus the rise plus 0.15; a 1.0 rise checks 2.95 m.
         */
        private fun climbable(from: C_32594356, to: C_32594356): Boolean {
            val base = height(from)
            val rise = height(to) - base
            if (rise <= 0.6) {
                return true
            }
            if (rise > 1.2) {
                return false
            }
            return level.obstacle(from.m_32364273() + 0.5, from.m_23514936() + 0.5, base, 1.8 + rise + 0.15) == null
        }

        private fun height(cell: C_32594356): Double {
            val below = cell.below()
            val d = below.m_62825721().toDouble()
            val state = level.m_77852500(below)
            // The floor height is the block below plus the top of its collision shape; a
            // half-height shape in the block at y 63 gives 63.5.
            return d + state.getCollisionShape(level, below).max(C_28786548.C_08529626.f_23042298)
        }

        private fun open(pos: C_32594356): Boolean {
            return walkable.getOrPut(pos) { LobbyStage.canStand(level, pos) }
        }

        private fun taken(cell: C_32594356): Boolean {
            // Strictly less than 3, so a start exactly 3 away is allowed.
            return starts.any { it.distManhattan(cell) < 3 }
        }

        private fun blockedBySlot(pos: C_32594356, own: LobbyAvatar): Boolean {
            return blockedBySlot(C_94584382(pos.m_32364273() + 0.5, pos.m_62825721().toDouble(),
                pos.m_23514936() + 0.5), own)
        }

        private fun blockedBySlot(point: C_94584382, own: LobbyAvatar): Boolean {
            // Identity comparison skips only the avatar's own slot. Other slots block within 0.85
            // horizontally and 2 vertically.
            return slots.any { it !== own.rest.pos && Math.hypot(it.f_96140729 - point.f_96140729, it.f_88390642 - point.f_88390642) < 0.85 && Math.abs(it.f_95060918 - point.f_95060918) < 2.0 }
        }

        private fun hidden(pos: C_32594356): Boolean {
            // Hidden means concealed at all three body heights in all four views; the result is
            // cached per cell.
            return cover.getOrPut(pos) { views.all
                { view -> BODY_HEIGHTS.all
                    { concealed(view, C_94584382(pos.m_32364273() + 0.5, pos.m_62825721() + it, pos.m_23514936() + 0.5)) } } }
        }

        // A point is concealed when it is behind the camera, outside the padded frame, or occluded by blocks
        private fun concealed(view: View, point: C_94584382): Boolean {
            // Depth is the offset's length along the look axis; 0.1 or less counts as behind the
            // camera.
            val offset = point.m_70240096(view.camera)
            val depth = offset.m_99608463(view.look)
            if (depth <= 0.1) {
                return true
            }
            val halfHeight = depth * view.tanHalf * 1.02
            if (Math.abs(offset.m_99608463(view.up)) > halfHeight) {
                return true
            }
            if (Math.abs(offset.m_99608463(view.right)) > halfHeight * view.aspect) {
                return true
            }
            // Occluded when the reach toward the point falls more than 0.6 short of its full
            // distance.
            return LobbyStage.reach(level, view.camera, point) < view.camera.m_74339345(point) - 0.6
        }

        // Skips intermediate cells wherever a straight walk between points is possible
        private fun route(cells: List<C_32594356>, avatar: LobbyAvatar, start: C_94584382? = null): LobbyRoute {
            val feet = cells.map()
            {
                // Route points sit at cell centres, at the floor height of each cell.
                C_94584382(it.m_32364273() + 0.5, this.height(it), it.m_23514936() + 0.5) }
            val pulled = mutableListOf(start?: feet.first())
            var index = 0
            while (index < feet.size - 1) {
                var next = index + 1
                // Greedy pull: extends the jump while a straight walk from the current point
                // reaches the next cell. If cells 0 to 5 are clear up to 3 but not 4, it adds cell
                // 3 and continues from there.
                while (next + 1 < feet.size && clear(feet[index], feet[next + 1], avatar)) {
                    next++

                }
                pulled.add(feet[next])
                index = next

            }
            // The last point is replaced by the exact rest position rather than the cell centre.
            pulled.set(pulled.lastIndex, avatar.rest.pos)
            // Climbs are counted on the unsmoothed cells, as each rise above 0.6.
            val climbs = feet.zipWithNext().count()
            { (a, c) ->
                c.f_95060918 - a.f_95060918 > 0.6 }
            // distinct drops repeats, such as a given start equal to the first point.
            return LobbyRoute(pulled.distinct(), climbs)
        }

        private fun clear(from: C_94584382, to: C_94584382, avatar: LobbyAvatar): Boolean {
            val distance = Math.hypot(to.f_96140729 - from.f_96140729, to.f_88390642 - from.f_88390642)
            var last = from
            var height: Double? = from.f_95060918
            var travelled = 0.0
            // Example: for distance 1.0, samples fall at 0, 0.3, 0.6, 0.9 and 1.0, since 1.2 is
            // clamped to the end. The run stops at 1.5, and the walk fails as soon as any step
            // returns null.
            while (height != null && travelled < distance + 0.3) {
                val point = if (distance > 0.0)
                    from.lerp(to, travelled.coerceAtMost(distance) / distance)
                else
                    to
                height = if (blockedBySlot(point, avatar)) null else walk(last, point, height)
                last = point
                travelled += 0.3
            }
            // The walk must finish within 0.01 of the target's height, so a line that ends on a
            // different level is rejected.
            return height != null && Math.abs(height - to.f_95060918) < 0.01
        }

        private fun walk(from: C_94584382, to: C_94584382, feet: Double): Double? {
            val top = level.obstacle(to.f_96140729, to.f_88390642, feet)
            // An obstacle in the body box becomes the new floor, a step up; otherwise the ground
            // within 1.6 below is used. With neither, the step fails.
            val next = top?: level.ground(to.f_96140729, to.f_88390642, feet, 1.6)?: return null
            val rise = next - feet
            // A step up must rise at most 1.2 and leave the body box clear above the new top.
            // Rises over 0.6 also need body, rise and 0.15 of clearance above the spot being left.
            val fits = top == null || (rise <= 1.2 && level.obstacle(to.f_96140729, to.f_88390642, top) == null && (rise <= 0.6 || level.obstacle(from.f_96140729, from.f_88390642, feet, 1.8 + rise + 0.15) == null))
            // The block just above the new floor must hold no fluid.
            val dry = level.getFluidState(LobbyCompat.blockAt(to.f_96140729, next + 0.001, to.f_88390642)).isEmpty()
            return if (fits && dry) next else null
        }
        init {
            // The camera views are sampled once here, at each VIEW_TIMES value, and reused for
            // every concealment test.
            this.views = VIEW_TIMES.map(viewAt)
            this.walkable = HashMap()
            this.cover = HashMap()
            this.slots = avatars.map { it.rest.pos }
            this.starts = ArrayList()
        }
    }
}
