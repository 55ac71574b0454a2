package org.melmevik.polyplus.client.lobby

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sign
import kotlin.math.sin
import kotlin.random.Random
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.nbt.CompoundTag
import net.minecraft.tags.BlockTags
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MoverType
import net.minecraft.world.entity.Pose
import net.minecraft.world.entity.animal.feline.Cat
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3

object LobbyCats {

    /**
     * Odds that a shown village scene gets cats.
     */
    private const val CHANCE = 0.3

    /** Entity path of a villager prop, which marks the lobby as a village. */
    private const val VILLAGER = "villager"

    /** JVM property that lets cats appear in every village lobby. */
    private const val FORCE_PROPERTY = "polyplus.cats"

    /** Chance that a playground gets a third cat. */
    private const val THIRD_CAT = 0.35

    /** Village check window: nearby work stations or a bell name a settlement. */
    private const val VILLAGE_RADIUS = 24

    private const val VILLAGE_DEPTH = 8
    private const val MIN_WORKSTATIONS = 3

    /** How far around the column beneath the aim the playground is searched. */
    private const val SEARCH_RADIUS = 12

    /** How far above and below each column a floor is searched. */
    private const val SEARCH_UP = 3

    private const val SEARCH_DOWN = 4

    /** Widest distance between two spots that may share a playground. */
    private const val PLAY_RADIUS = 6.0

    /** Tallest climb or drop between two linked floors. */
    private const val PLAY_RISE = 1.0

    /** Smallest walkable patch worth filling with cats at all. */
    private const val MIN_ROOM = 24

    /** The playground is drawn at random from this many of the roomiest candidates. */
    private const val PICKS = 4

    /** How far a spot must keep from the cast, so no cat stands inside one. */
    private const val CAST_CLEARANCE = 1.3

    /** How far a spot must stand off the camera lens line so no body crosses its view. */
    private const val LENS_CLEARANCE = 1.2

    /** Closest depth in front of the camera that a spot can sit. */
    private const val MIN_DEPTH = 1.5

    /** Where sight meets terrain: eye height above the floor and the slack a wall may hide behind. */
    private const val SIGHT_HEIGHT = 0.35

    private const val SIGHT_SLACK = 0.3

    /** Size of a cat for the interface check. */
    private const val CAT_HEIGHT = 0.8
    private const val CAT_WIDTH = 1.1

    /** Sample spacing when following a route across the floor map. */
    private const val PATH_STEP = 0.3

    /** Largest height change between neighbouring columns of one patch. */
    private const val MAX_STEP = 1.0

    /** Rise ahead above which a blocked cat jumps. */
    private const val CLIMB = 0.55

    /** How far ahead of a cat the next column is probed. */
    private const val PROBE = 0.7

    /** Velocity kept per tick on the ground and in the air, gravity, air drag and jump lift. */
    private const val GROUND_GRIP = 0.546
    private const val AIR_GRIP = 0.91
    private const val GRAVITY = 0.08
    private const val DRAG = 0.98
    private const val JUMP = 0.42

    /** Largest turn of the travel heading per tick, and the share of the gap a moving body closes. */
    private const val MOVE_TURN = 90.0f
    private const val BODY_SHARE = 0.35f

    /** Head turn per tick, and how far the head may twist off the body. */
    private const val HEAD_TURN = 18.0f
    private const val HEAD_RANGE = 75.0f

    /** Pitch change per tick and the pitch limit. */
    private const val PITCH_TURN = 10.0f
    private const val MAX_PITCH = 40.0f
    private const val FACE_TURN = 8.0f

    /** Eye height above the feet, where the gaze originates before pitching down to the target. */
    private const val EYE = 0.45

    /** Distance per tick past which a cat counts as moving, and the speed that counts as sprinting. */
    private const val MOVING = 0.015
    private const val SPRINTING = 0.17

    /**
     * Cats keep their distance: any body closer than [SPACE] pushes steering away, harder the closer
     * it stands.
     */
    private const val SPACE = 1.0
    private const val AVOID = 1.6

    /** A cat's stride speed (0.127) and its faster trot and outright run. */
    private const val WALK = 0.127
    private const val TROT = 0.2
    private const val RUN = 0.27

    /** Flee, zoom and stalking paces. */
    private const val FLEE = 0.25
    private const val ZOOM = 0.32
    private const val CREEP = 0.04

    /** Nearness that counts as standing on a spot, reaching the prey, and where a swatting cat stops short of its partner. */
    private const val ARRIVE = 0.3
    private const val TAG_REACH = 0.6
    private const val SWAT_REACH = 0.9

    /** How close a stalk brings the cat to its prey. */
    private const val STALK_GAP = 2.0

    /** Pounce lift, how far a pounce stops short of its prey, and the ticks a leap is planned to cover. */
    private const val POUNCE_LIFT = 0.36
    private const val POUNCE_SHORT = 0.45
    private const val POUNCE_FLIGHT = 6.6

    /** Fastest horizontal leap per tick. */
    private const val MAX_LEAP = 0.45

    /** Lift of a small hop. */
    private const val HOP = 0.22

    /** Lift of a rear while swatting. */
    private const val REAR = 0.27

    /** Lift of a startled cat. */
    private const val STARTLE_HOP = 0.38

    /** Landing this close to calm prey starts a wrestle; farther starts a chase. */
    private const val WRESTLE_REACH = 1.4

    /** A close chaser may turn a flight into a juke, within this range and at these odds. */
    private const val JUKE_RANGE = 1.6
    private const val JUKE_ODDS = 0.12

    /** Chases aim this many ticks of target travel ahead, then that direction must stay walkable. */
    private const val LEAD_TICKS = 6.0

    /** Furthest place to flee to, and the nearest spot a wander or flight may pick. */
    private const val ESCAPE_REACH = 4.5
    private const val MIN_WANDER = 1.5

    /** Shortest preferred zoom leg. */
    private const val ZOOM_REACH = 3.0

    /** How close a new destination may come to another cat or its target. */
    private const val CROWD = 1.2

    /** Farthest spot a hunting cat fixes on, and the ticks without moving that count as stuck. */
    private const val BUG_RANGE = 1.4
    private const val STALL_TICKS = 10

    /** Pause of the new chaser after a tag, the chase's length, and the most tag rounds. */
    private const val TAG_PAUSE_TICKS = 8
    private const val CHASE_TICKS = 140
    private const val MAX_ROUNDS = 5

    /** A tag swaps chaser and prey a few times before either side gives up and settles. */
    private const val TAG_BACK = 0.6
    private const val TAG_WRESTLE = 0.75

    /** Energy spent per tick of play and regained per tick of rest. */
    private const val PLAY_DRAIN = 0.0035
    private const val REST_GAIN = 0.004

    /** Energy below which a cat settles down instead of playing. */
    private const val PLAYFUL = 0.45

    /** Coats the cats are drawn from. */
    private val VARIANTS = listOf(
        "tabby", "black", "red", "siamese", "british_shorthair", "calico", "persian",
        "ragdoll", "white", "jellie", "all_black",
    )

    /** Work blocks the village check counts. */
    private val WORKSTATIONS = setOf(
        Blocks.LECTERN,
        Blocks.CARTOGRAPHY_TABLE,
        Blocks.FLETCHING_TABLE,
        Blocks.SMITHING_TABLE,
        Blocks.STONECUTTER,
        Blocks.LOOM,
        Blocks.GRINDSTONE,
    )

    /** The prepared playground, waiting for the reveal to begin. */
    private var pending: Playground? = null
    /**
     * The playground the spawned cats live on; with none, clear() fails every route and roam(),
     * escape() and bug() find nothing.
     */
    private var ground: Playground? = null

    private val cats = ArrayList<Kitty>()

    /** A failure logs once; the pack steps aside and the scene runs on without it. */
    private var warned = false

    /** Set while the scene holds still; playing cats settle down. */
    private var quiet = false

    /**
     * Matches by identity against the bodies of the current cats only.
     */
    fun owns(entity: Entity): Boolean = cats.any { it.body === entity }

    /** Key of the block column under a point. */
    private fun column(x: Double, z: Double): Long =
        BlockPos.asLong(Math.floor(x).toInt(), 0, Math.floor(z).toInt())

    /**
     * A new scene always drops the previous playground and cats first, even when this one gets
     * none.
     */
    fun onSceneShown(level: ClientLevel, stage: LobbyStage, props: List<Entity>, aspect: Double) {
        stop()
        try {
            val forced = java.lang.Boolean.getBoolean(FORCE_PROPERTY)
            // The property skips the odds but not the village check.
            if (!forced && Random.nextDouble() >= CHANCE) return
            if (!village(level, LobbyCompat.blockAt(stage.aim), props)) return
            pending = playground(level, stage, props, aspect)
        } catch (error: Throwable) {
            failed("prepare", error)
        }
    }

    fun tick(level: ClientLevel, still: Boolean) {
        quiet = still
        try {
            // The prepared playground spawns once the reveal has begun and its centre column is no
            // longer hidden; until then it stays pending.
            pending?.let {
                if (LobbyScene.revealStarted() && !LobbyScene.unrevealed(
                        Math.floor(it.center.x).toInt(), Math.floor(it.center.z).toInt()
                    )
                ) spawn(level, it)
            }
            // Cats whose bodies are gone leave the pack, and any partner still pointing at one
            // loses its mate, so no act follows a removed body.
            if (cats.removeAll { it.body.isRemoved }) {
                cats.forEach { it.mate?.let { mate -> if (mate.body.isRemoved) it.mate = null } }
            }
            for (kitty in cats) {
                val body = kitty.body
                // Stores this tick's starting position, so orient() can read the move as body.x -
                // body.xo after behave() has moved the cat.
                body.setOldPosAndRot()
                val oldYaw = body.yRot
                val oldBody = body.yBodyRot
                val oldHead = body.yHeadRot
                val oldPitch = body.xRot
                // The cat is driven by hand rather than by the level, so its tick counter is
                // advanced here.
                body.tickCount++
                body.deltaMovement = Vec3.ZERO
                behave(kitty)
                orient(kitty)
                apply(kitty)
                body.tick()
                body.deltaMovement = Vec3.ZERO
                // body.tick() may rewrite the rotations, so the values orient() chose are applied
                // again.
                apply(kitty)
                // The old rotations are put back to the values from before this tick, so rendering
                // interpolates from last tick's pose to this one, whatever body.tick() left there.
                body.yRotO = oldYaw
                body.yBodyRotO = oldBody
                body.yHeadRotO = oldHead
                body.xRotO = oldPitch
            }
        } catch (error: Throwable) {
            failed("play", error)
            // Every body is removed before the pack is cleared; runCatching keeps one failed
            // removal from skipping the rest.
            cats.forEach { runCatching { LobbyCompat.removeEntity(level, it.body) } }
            stop()
        }
    }

    fun stop() {
        pending = null
        ground = null
        cats.clear()
    }

    private fun failed(step: String, error: Throwable) {
        if (!warned) {
            warned = true
            LOBBY_LOGGER.warn("Lobby cats could not {}", step, error)
        }
    }

    private fun village(level: ClientLevel, center: BlockPos, props: List<Entity>): Boolean {
        // A villager prop alone is enough, without scanning blocks.
        if (props.any { EntityType.getKey(it.type).path == VILLAGER }) return true
        val stations = HashSet<Block>()
        val from = center.offset(-VILLAGE_RADIUS, -VILLAGE_DEPTH, -VILLAGE_RADIUS)
        val to = center.offset(VILLAGE_RADIUS, VILLAGE_DEPTH, VILLAGE_RADIUS)
        // Scans a 49 by 17 by 49 box, 40,817 blocks, stopping at the first bell.
        for (pos in LobbyCompat.between(from, to)) {
            val block = level.getBlockState(pos).block
            if (block == Blocks.BELL) return true
            // The set counts distinct kinds, so three lecterns count once; three different kinds
            // are needed.
            if (block in WORKSTATIONS && stations.add(block) && stations.size >= MIN_WORKSTATIONS) return true
        }
        return false
    }

    private fun playground(
        level: ClientLevel, stage: LobbyStage, props: List<Entity>, aspect: Double
    ): Playground? {
        val camera = stage.camera()
        val view = LobbyEntrance.view(camera, stage.yaw, stage.pitch, 34.0f, aspect)
        // Positions of the stage slots, the background and the props, which no cat may crowd.
        val cast = (stage.slots + stage.background).map { it.pos } + props.map { it.position() }
        val origin = LobbyCompat.blockAt(stage.aim)
        val spots = ArrayList<Vec3>()
        for (dx in -SEARCH_RADIUS..SEARCH_RADIUS)
            for (dz in -SEARCH_RADIUS..SEARCH_RADIUS) {
                val feet = surface(level, origin.offset(dx, 0, dz)) ?: continue
                if (fits(level, view, stage.aim, cast, feet)) spots.add(feet)
            }
        val patches = patches(spots)
        // Each spot with the spots of its own patch that lie near enough to play.
        val areas = spots.map { spot -> spot to spots.filter { patches[it] == patches[spot] && near(it, spot) } }
        // Keeps the 4 roomiest spots with at least MIN_ROOM neighbours; with none, the scene gets
        // no cats.
        val roomy = areas.filter { it.second.size >= MIN_ROOM }
            .sortedByDescending { it.second.size }
            .take(PICKS)
        val pair = roomy.randomOrNull() ?: return null
        // Two cats, or three with THIRD_CAT odds.
        return Playground(camera, pair.first, pair.second, if (Random.nextDouble() < THIRD_CAT) 3 else 2)
    }

    /** Flood-fills the spots into walkable patches: neighbouring columns join when their floors
     *  differ by at most [MAX_STEP]. */
    private fun patches(spots: List<Vec3>): Map<Vec3, Int> {
        // One spot per column, since surface() gives at most one floor per column.
        val byColumn = spots.associateBy { column(it.x, it.z) }
        val patch = HashMap<Vec3, Int>()
        for (start in spots) {
            if (start in patch) continue
            // Each earlier patch holds at least one spot, so patch.size at a new start is above
            // every id given so far; ids are distinct but not consecutive.
            val id = patch.size
            val queue = ArrayDeque<Vec3>(listOf(start))
            patch[start] = id
            while (queue.isNotEmpty()) {
                val spot = queue.removeFirst()
                for (direction in Direction.Plane.HORIZONTAL) {
                    val next = byColumn[column(spot.x + direction.stepX, spot.z + direction.stepZ)] ?: continue
                    // Columns join only across a side, not a diagonal.
                    if (next !in patch && abs(next.y - spot.y) <= MAX_STEP) {
                        patch[next] = id
                        queue.add(next)
                    }
                }
            }
        }
        return patch
    }

    /** Close enough to play: within [PLAY_RADIUS] across and [PLAY_RISE] up or down. */
    private fun near(a: Vec3, b: Vec3): Boolean =
        Math.hypot(a.x - b.x, a.z - b.z) <= PLAY_RADIUS && abs(a.y - b.y) <= PLAY_RISE

    /** The first standable spot from the top of a column, or nothing when its floor is unfit. */
    private fun surface(level: ClientLevel, column: BlockPos): Vec3? {
        // Scans from SEARCH_UP above down to SEARCH_DOWN below and stops at the first standable
        // block.
        for (dy in SEARCH_UP downTo -SEARCH_DOWN) {
            val pos = column.offset(0, dy, 0)
            if (!LobbyStage.canStand(level, pos)) continue
            val below = pos.below()
            val groundState = level.getBlockState(below)
            // Leaves, campfires, cacti and magma are no place for a cat.
            if (groundState.`is`(BlockTags.LEAVES) || groundState.`is`(BlockTags.CAMPFIRES)
                || groundState.`is`(Blocks.CACTUS) || groundState.`is`(Blocks.MAGMA_BLOCK)
            ) return null
            val top = groundState.getCollisionShape(level, below).max(Direction.Axis.Y)
            // Floors taller than a full block, like fences and walls, are no surface.
            if (top > 1.0) return null
            // Feet rest on the collision top: over a half-height block the feet sit 0.5 above that
            // block's base.
            return Vec3(pos.x + 0.5, below.y + top, pos.z + 0.5)
        }
        return null
    }

    private fun fits(level: ClientLevel, view: LobbyEntrance.View, aim: Vec3, cast: List<Vec3>, feet: Vec3): Boolean {
        // Too close to a cast position.
        if (cast.any { Math.hypot(it.x - feet.x, it.z - feet.z) < CAST_CLEARANCE && abs(it.y - feet.y) < 2.0 })
            return false
        // Too close to the line from the camera to the aim.
        if (gap(view.camera, aim, feet) < LENS_CLEARANCE) return false
        // Too close in front of the camera, or behind it.
        if (feet.subtract(view.camera).dot(view.look) < MIN_DEPTH) return false
        // Hidden under the interface.
        if (LobbyStage.underInterface(view, feet, CAT_HEIGHT, CAT_WIDTH)) return false
        // The camera must see the spot without a wall in the way.
        val point = feet.add(0.0, SIGHT_HEIGHT, 0.0)
        // The spot is visible when nothing stops the sight line more than SIGHT_SLACK short of it.
        return LobbyStage.reach(level, view.camera, point) >= view.camera.distanceTo(point) - SIGHT_SLACK
    }

    /** Distance from a point to the segment between [from] and [to]. */
    private fun gap(from: Vec3, to: Vec3, point: Vec3): Double {
        val line = to.subtract(from)
        // The share is clamped to the segment: from (0,0,0) to (10,0,0), point (5,0,2) gives share
        // 0.5 and gap 2, point (-3,0,0) gives share 0 and gap 3.
        val share = (point.subtract(from).dot(line) / line.lengthSqr()).coerceIn(0.0, 1.0)
        return point.distanceTo(from.add(line.scale(share)))
    }

    private fun spawn(level: ClientLevel, playground: Playground) {
        // Clearing pending first means this runs once per playground.
        pending = null
        ground = playground
        val coats = VARIANTS.shuffled()
        // Random spots across the playground, at least two blocks apart.
        val spots = ArrayList<Vec3>()
        for (spot in playground.area.shuffled()) {
            if (spots.size >= playground.count) break
            // Spots closer than 2 blocks across to a chosen one are skipped, so a tight area may
            // give fewer cats than count.
            if (spots.none { Math.hypot(it.x - spot.x, it.z - spot.z) < 2.0 }) spots.add(spot)
        }
        spots.forEachIndexed { index, spot ->
            val cat = create(level, coats[index % coats.size]) ?: return@forEachIndexed
            cat.isSilent = true
            LobbyCompat.snapEntity(cat, spot, Random.nextFloat() * 360.0f)
            cat.yHeadRot = cat.yRot
            cat.yBodyRot = cat.yRot
            cat.setOldPosAndRot()
            LobbyEntities.enter(level, cat)
            // The cat is kept only when the level actually tracks this body after entering it.
            if (level.getEntity(cat.id) !== cat) return@forEachIndexed
            cats.add(Kitty(cat).also { sit(it) })
        }
    }

    private fun create(level: ClientLevel, coat: String): Cat? {
        val tag = CompoundTag().apply {
            putString("id", "minecraft:cat")
            putString("variant", "minecraft:$coat")
        }
        // A creation failure or a non-cat entity yields null, and that spot is skipped.
        return runCatching { LobbyEntities.create(level, tag) }.getOrNull() as? Cat
    }

    // --- Behaviour -----------------------------------------------------------------------------

    private fun behave(kitty: Kitty) {
        kitty.age++
        // Play drains energy, rest restores it.
        kitty.energy = (kitty.energy + if (kitty.act.playing) -PLAY_DRAIN else REST_GAIN).coerceIn(0.0, 1.0)
        // A still scene settles playing cats, except mid-pounce.
        if (quiet && kitty.act.playing && kitty.act != Act.POUNCE) rest(kitty)
        // The act ends when its tick budget runs out; finish() chains into the next act.
        if (--kitty.ticks <= 0) finish(kitty)
        val from = kitty.body.position()
        when (kitty.act) {
            Act.SIT, Act.GROOM, Act.LOUNGE, Act.PINNED -> brake(kitty)
            Act.WANDER -> if (drive(kitty, kitty.target, WALK, ARRIVE)) wandered(kitty)
            Act.STALK -> stalking(kitty)
            Act.WIGGLE -> brake(kitty)
            Act.POUNCE -> flying(kitty)
            Act.WRESTLE -> wrestling(kitty)
            Act.SWAT -> swatting(kitty)
            Act.CHASE -> chasing(kitty)
            Act.FLEE -> fleeing(kitty)
            Act.ZOOM -> if (drive(kitty, kitty.target, ZOOM, ARRIVE)) zoomLeg(kitty)
            Act.HUNT -> hunting(kitty)
            Act.STARTLE -> startled(kitty)
        }
        watchStall(kitty, from)
        kitty.body.isSprinting = kitty.body.onGround() && Math.hypot(kitty.vx, kitty.vz) > SPRINTING
    }

    /** A travelling cat that stops moving for a while replans: fleeing cats pick a new escape,
     *  zooming cats a new leg, the rest a new act. */
    private fun watchStall(kitty: Kitty, from: Vec3) {
        val travelling = kitty.act == Act.WANDER || kitty.act == Act.CHASE
            || kitty.act == Act.FLEE || kitty.act == Act.ZOOM
        val moved = Math.hypot(kitty.body.x - from.x, kitty.body.z - from.z)
        // Ticks spent on a pause, like a chaser's wait after a tag, never count as stalling.
        kitty.stall = if (travelling && kitty.pause <= 0 && moved < MOVING) kitty.stall + 1 else 0
        if (kitty.stall < STALL_TICKS) return
        kitty.stall = 0
        when (kitty.act) {
            Act.FLEE -> kitty.target = escape(kitty, juke = true)
            Act.ZOOM -> zoomLeg(kitty)
            else -> choose(kitty)
        }
    }

    private fun finish(kitty: Kitty) {
        when (kitty.act) {
            // A pinned cat stays down while its mate still wrestles, checking again every 10
            // ticks.
            Act.PINNED -> { val mate = kitty.mate; if (mate?.act != Act.WRESTLE) choose(kitty) else kitty.ticks = 10 }
            Act.STALK -> wiggle(kitty)
            Act.WIGGLE -> leap(kitty)
            Act.POUNCE -> landed(kitty)
            Act.WRESTLE -> scatter(kitty)
            Act.SWAT -> bolt(kitty)
            Act.ZOOM -> rest(kitty)
            Act.HUNT -> leapAt(kitty, kitty.target)
            Act.STARTLE -> sit(kitty)
            else -> choose(kitty)
        }
    }

    // --- Choosing ------------------------------------------------------------------------------

    private fun choose(kitty: Kitty) {
        // Only calm cats are offered as partners; hunting counts as calm, so a hunter can be
        // stalked or chased.
        val mate = cats.filter { it !== kitty && it.act.calm }.randomOrNull()
        // A still scene only allows resting.
        if (quiet) {
            pick(3.0 to { sit(kitty) }, 3.0 to { groom(kitty) }, 2.0 to { lounge(kitty) })
            return
        }
        if (kitty.energy < PLAYFUL) {
            pick(
                3.0 to { sit(kitty) }, 3.0 to { groom(kitty) },
                2.0 to { lounge(kitty) }, 2.5 to { wander(kitty) },
            )
            return
        }
        if (mate != null) {
            pick(
                2.2 to { chase(kitty, mate, 0) },
                2.2 to { stalk(kitty, mate) },
                1.4 to { swat(kitty, mate) },
                1.2 to { zoom(kitty) },
                1.2 to { hunt(kitty) },
                0.8 to { wander(kitty) },
                0.6 to { sit(kitty) },
            )
        } else {
            // No calm partner: only solo play.
            pick(
                2.0 to { zoom(kitty) },
                3.0 to { hunt(kitty) },
                2.5 to { wander(kitty) },
                1.5 to { sit(kitty) },
                1.0 to { groom(kitty) },
            )
        }
    }

    private fun pick(vararg options: Pair<Double, () -> Unit>) {
        // roll lies in [0, sum): for weights 3, 3, 2 a roll of 6.5 leaves 3.5, 0.5, then -1.5 and
        // picks the third.
        var roll = Random.nextDouble() * options.sumOf { it.first }
        for ((weight, action) in options) {
            roll -= weight
            if (roll <= 0.0) return action()
        }
        // Reached only if rounding leaves roll above zero after every weight.
        options.last().second()
    }

    /**
     * Resets every per-act field, so callers set mate, target, look or face only after calling
     * this.
     */
    private fun begin(kitty: Kitty, act: Act, ticks: Int) {
        val body = kitty.body
        body.setInSittingPose(act == Act.SIT || act == Act.GROOM)
        body.setLying(act == Act.LOUNGE || act == Act.PINNED)
        body.pose = if (act == Act.STALK || act == Act.WIGGLE) Pose.CROUCHING else Pose.STANDING
        kitty.act = act
        kitty.ticks = ticks
        kitty.age = 0
        kitty.target = null
        kitty.mate = null
        kitty.pause = 0
        kitty.face = null
        kitty.look = null
        kitty.stall = 0
        kitty.beat = 0
    }

    private fun others(kitty: Kitty) = cats.filter { it !== kitty }

    private fun sit(kitty: Kitty) {
        begin(kitty, Act.SIT, Random.nextInt(40, 110))
        // A sitting cat watches the camera or another cat.
        val camera = ground?.camera ?: return
        kitty.look = if (Random.nextBoolean()) camera else others(kitty).randomOrNull()?.body?.position()?.add(0.0, EYE, 0.0)
    }

    private fun groom(kitty: Kitty) = begin(kitty, Act.GROOM, Random.nextInt(50, 110))
    private fun lounge(kitty: Kitty) = begin(kitty, Act.LOUNGE, Random.nextInt(80, 160))

    /** Settles a cat by grooming or sitting. */
    private fun rest(kitty: Kitty) = if (Random.nextBoolean()) groom(kitty) else sit(kitty)

    private fun wander(kitty: Kitty) {
        begin(kitty, Act.WANDER, Random.nextInt(80, 160))
        kitty.target = roam(kitty, MIN_WANDER)
        kitty.look = kitty.target
    }

    /** Legs end often but not always, so a cat may roam back to back or settle down instead. */
    private fun wandered(kitty: Kitty) {
        if (Random.nextDouble() < 0.5) {
            kitty.target = roam(kitty, MIN_WANDER)
            kitty.look = kitty.target
        } else sit(kitty)
    }

    /** A wander or zoom destination at least [reach] away, clear of the other cats and their
     *  targets, with a walkable route to it. */
    private fun roam(kitty: Kitty, reach: Double): Vec3? {
        val from = kitty.body.position()
        val crowd = others(kitty).flatMap { listOfNotNull(it.body.position(), it.target) }
        return ground?.area?.filter { spot ->
            Math.hypot(spot.x - from.x, spot.z - from.z) >= reach
                && crowd.none { Math.hypot(it.x - spot.x, it.z - spot.z) < CROWD }
                && clear(from, spot)
        }?.randomOrNull()
    }

    /** Creep up on a calm cat, which holds still long enough for it. */
    private fun stalk(kitty: Kitty, prey: Kitty) {
        begin(kitty, Act.STALK, Random.nextInt(30, 55))
        kitty.mate = prey
        // sit() resets the prey, so a wandering or hunting prey stops and holds still.
        if (prey.act == Act.WANDER || prey.act == Act.HUNT) sit(prey)
        // The prey's calm act is stretched 40 ticks past the stalk, enough to cover the wiggle (12
        // to 23 ticks) that follows.
        prey.ticks = maxOf(prey.ticks, kitty.ticks + 40)
    }

    private fun stalking(kitty: Kitty) {
        val prey = kitty.mate ?: return choose(kitty)
        val at = prey.body.position()
        kitty.look = at.add(0.0, 0.225, 0.0)
        if (!clear(kitty.body.position(), at)) return wander(kitty)
        if (drive(kitty, at, CREEP, STALK_GAP, prey)) kitty.face = yawTo(kitty.body.position(), at)
    }

    /** At striking range a cat holds still shaking its hindquarters before it commits. */
    private fun wiggle(kitty: Kitty) {
        // The prey is read before begin(), which clears mate, and is set back after it.
        val prey = kitty.mate ?: return choose(kitty)
        begin(kitty, Act.WIGGLE, Random.nextInt(12, 24))
        kitty.mate = prey
        kitty.look = prey.body.position().add(0.0, 0.225, 0.0)
        kitty.face = yawTo(kitty.body.position(), prey.body.position())
    }

    /** Pounce to a spot just short of the prey, or chase it when already too close or blocked. */
    private fun leap(kitty: Kitty) {
        val prey = kitty.mate ?: return choose(kitty)
        val from = kitty.body.position()
        val at = prey.body.position()
        val gap = Math.hypot(at.x - from.x, at.z - from.z)
        // Prey within POUNCE_SHORT is chased instead; this also keeps the division below away from
        // a zero gap.
        if (gap <= POUNCE_SHORT || !clear(from, at)) return chase(kitty, prey, 0)
        // Lands POUNCE_SHORT short of the prey: with a gap of 3, the share is (3 - 0.45) / 3 =
        // 0.85.
        launch(kitty, from.lerp(at, (gap - POUNCE_SHORT) / gap))
        // launch() calls begin(), which clears mate, so the prey is restored for landed().
        kitty.mate = prey
    }

    private fun leapAt(kitty: Kitty, spot: Vec3?) {
        if (spot == null || !clear(kitty.body.position(), spot)) return rest(kitty)
        launch(kitty, spot)
    }

    private fun launch(kitty: Kitty, spot: Vec3) {
        begin(kitty, Act.POUNCE, 30)
        val from = kitty.body.position()
        val dx = spot.x - from.x
        val dz = spot.z - from.z
        val gap = Math.hypot(dx, dz)
        // The leap is spread over POUNCE_FLIGHT ticks, capped by MAX_LEAP: a gap of 2 gives 0.303
        // per tick, a gap of 3 hits the 0.45 cap.
        val speed = minOf(MAX_LEAP, gap / POUNCE_FLIGHT)
        kitty.target = spot
        kitty.look = spot
        if (gap > 1.0e-4) {
            kitty.vx = dx / gap * speed
            kitty.vz = dz / gap * speed
            kitty.moveYaw = yawOf(dx, dz)
            kitty.bodyYaw = kitty.moveYaw
        }
        kitty.lift = POUNCE_LIFT
        kitty.airborne = true
    }

    /** Carries the leap through the air until the cat lands. */
    private fun flying(kitty: Kitty) {
        // free skips the edge check, so a leap is not stopped at the playground's rim.
        travel(kitty, 0.0, 0.0, 0.0, free = true)
        // age > 2 keeps the take-off ticks, still touching the ground, from counting as a landing;
        // lift <= 0 means the rise is spent.
        if (kitty.airborne && kitty.body.onGround() && kitty.lift <= 0.0 && kitty.age > 2) landed(kitty)
    }

    private fun landed(kitty: Kitty) {
        kitty.airborne = false
        val prey = kitty.mate
        if (prey == null || prey.body.isRemoved) return rest(kitty)
        val gap = kitty.body.position().distanceTo(prey.body.position())
        // Prey that is out of reach or busy playing is chased instead.
        if (gap <= WRESTLE_REACH && prey.act.calm) wrestle(kitty, prey) else chase(kitty, prey, 0)
    }

    private fun wrestle(kitty: Kitty, prey: Kitty) {
        begin(kitty, Act.WRESTLE, Random.nextInt(35, 60))
        // The pinned cat is held 5 ticks longer than the wrestle, so the wrestler ends first and
        // decides how they part.
        begin(prey, Act.PINNED, kitty.ticks + 5)
        kitty.mate = prey
        prey.mate = kitty
        kitty.look = prey.body.position()
        prey.look = kitty.body.position().add(0.0, EYE, 0.0)
        // The pinned cat faces a quarter turn (MOVE_TURN, 90 degrees) off the wrestler.
        prey.face = yawTo(prey.body.position(), kitty.body.position()) + MOVE_TURN
    }

    private fun wrestling(kitty: Kitty) {
        val prey = kitty.mate ?: return choose(kitty)
        kitty.look = prey.body.position()
        kitty.face = yawTo(kitty.body.position(), prey.body.position())
        brake(kitty)
        // Tussle beats: switch between standing and crouching, sometimes with a hop.
        if (kitty.beat-- <= 0 && kitty.body.onGround()) {
            kitty.beat = Random.nextInt(5, 11)
            kitty.body.pose = if (kitty.body.pose == Pose.CROUCHING) Pose.STANDING else Pose.CROUCHING
            if (Random.nextBoolean()) kitty.lift = HOP
        }
    }

    /** Wrestlers part: one chases the other, or one rests while the other startles. */
    private fun scatter(kitty: Kitty) {
        val prey = kitty.mate ?: return choose(kitty)
        when (Random.nextInt(3)) {
            0 -> chase(prey, kitty, 0)
            1 -> chase(kitty, prey, 0)
            else -> { rest(kitty); startle(prey) }
        }
    }

    private fun swat(kitty: Kitty, partner: Kitty) {
        begin(kitty, Act.SWAT, Random.nextInt(45, 70))
        // The partner's swat outlasts the starter's by 10 ticks, so the starter's bolt() finds it
        // still swatting.
        begin(partner, Act.SWAT, kitty.ticks + 10)
        kitty.mate = partner
        partner.mate = kitty
        // Offsets the partner's rear-up rhythm from the starter's, which begins at 0.
        partner.beat = 6
    }

    private fun swatting(kitty: Kitty) {
        val partner = kitty.mate ?: return choose(kitty)
        val at = partner.body.position()
        kitty.look = at.add(0.0, EYE, 0.0)
        if (!drive(kitty, at, TROT, SWAT_REACH, partner)) return
        kitty.face = yawTo(kitty.body.position(), at)
        // Rear up now and then while swatting.
        if (kitty.beat-- <= 0 && kitty.body.onGround()) {
            kitty.beat = Random.nextInt(8, 16)
            kitty.lift = REAR
            kitty.body.pose = if (Random.nextDouble() < 0.4) Pose.CROUCHING else Pose.STANDING
        }
    }

    private fun bolt(kitty: Kitty) {
        val partner = kitty.mate
        if (partner != null && partner.act == Act.SWAT) {
            if (Random.nextBoolean()) chase(partner, kitty, 0) else chase(kitty, partner, 0)
        } else choose(kitty)
    }

    private fun chase(chaser: Kitty, prey: Kitty, rounds: Int) {
        begin(chaser, Act.CHASE, CHASE_TICKS)
        // Both sides are reset by begin(); prey.mate is set before escape() so the flight leads
        // away from this chaser.
        begin(prey, Act.FLEE, CHASE_TICKS)
        chaser.mate = prey
        chaser.rounds = rounds
        prey.mate = chaser
        prey.target = escape(prey, juke = false)
    }

    private fun chasing(kitty: Kitty) {
        val prey = kitty.mate
        // The chase ends when the prey no longer flees from this cat, including when a third cat
        // took it over.
        if (prey == null || prey.act != Act.FLEE || prey.mate !== kitty) return choose(kitty)
        val at = prey.body.position()
        kitty.look = at.add(0.0, EYE, 0.0)
        if (kitty.pause > 0) {
            kitty.pause--
            kitty.face = yawTo(kitty.body.position(), at)
            return brake(kitty)
        }
        // Aim where the prey is heading, when that way is clear.
        val lead = Vec3(at.x + prey.vx * LEAD_TICKS, at.y, at.z + prey.vz * LEAD_TICKS)
        val aim = if (clear(kitty.body.position(), lead)) lead else at
        val gap = Math.hypot(at.x - kitty.body.x, at.z - kitty.body.z)
        if (gap > TAG_REACH) {
            drive(kitty, aim, RUN, ARRIVE, prey)
            return
        }
        tagged(kitty, prey)
    }

    private fun tagged(kitty: Kitty, prey: Kitty) {
        val roll = Random.nextDouble()
        when {
            // One roll decides: below the round cap that is 60% tag back, 15% wrestle, 25% both
            // rest; at the cap, 75% wrestle and 25% rest.
            kitty.rounds < MAX_ROUNDS && roll < TAG_BACK -> {
                chase(prey, kitty, kitty.rounds + 1)
                // The new chaser waits a moment before giving chase.
                prey.pause = TAG_PAUSE_TICKS
                kitty.lift = 0.26599999999999996
            }
            roll < TAG_WRESTLE -> wrestle(kitty, prey)
            else -> { rest(kitty); rest(prey); prey.look = kitty.body.position().add(0.0, EYE, 0.0) }
        }
    }

    private fun fleeing(kitty: Kitty) {
        val chaser = kitty.mate
        if (chaser == null || chaser.act != Act.CHASE || chaser.mate !== kitty) return choose(kitty)
        val from = kitty.body.position()
        val close = Math.hypot(chaser.body.x - from.x, chaser.body.z - from.z)
        // With the chaser close, sometimes juke sideways, maybe with a hop.
        if (close < JUKE_RANGE && Random.nextDouble() < JUKE_ODDS) {
            kitty.target = escape(kitty, juke = true)
            if (kitty.body.onGround() && Random.nextDouble() < 0.3) kitty.lift = HOP
        }
        kitty.look = kitty.target
        if (drive(kitty, kitty.target, FLEE, ARRIVE, chaser)) kitty.target = escape(kitty, juke = true)
    }

    /** A retreat point between [MIN_WANDER] and [ESCAPE_REACH] away with a clear route, scored by
     *  its distance from the chaser plus how far it leads away (or sideways, for a juke), with
     *  some chance mixed in. */
    private fun escape(kitty: Kitty, juke: Boolean): Vec3? {
        val area = ground?.area ?: return null
        val from = kitty.body.position()
        val mate = kitty.mate
        // Without a mate the chaser stands on the cat itself, the away vector is zero, and only
        // distance and chance rank the spots.
        val chaser = mate?.body?.position() ?: from
        val awayX = from.x - chaser.x
        val awayZ = from.z - chaser.z
        val away = Math.hypot(awayX, awayZ).coerceAtLeast(1.0e-4)
        return area.filter { Math.hypot(it.x - from.x, it.z - from.z) in MIN_WANDER..ESCAPE_REACH && clear(from, it) }
            .maxByOrNull { spot ->
                val dx = spot.x - from.x
                val dz = spot.z - from.z
                val reach = Math.hypot(dx, dz)
                // Cosine between the spot's direction and the way away from the chaser, from -1
                // (toward it) to 1 (straight away); reach is at least MIN_WANDER, so it never
                // divides by zero.
                val outward = (dx * awayX + dz * awayZ) / (reach * away)
                // Peaks at 1 for a spot at right angles to the chaser, which a juke prefers.
                val sideways = 1.0 - abs(outward)
                // A spot 4 blocks from the chaser and straight away scores 1.6 + 1.0 plus up to
                // 1.2 of chance.
                Math.hypot(spot.x - chaser.x, spot.z - chaser.z) * 0.4 +
                    (if (juke) sideways * 2.0 else outward) + Random.nextDouble() * 1.2
            }
    }

    /** A zoom is a few quick dashes, often with a hop, after which the cat rests. */
    private fun zoom(kitty: Kitty) {
        begin(kitty, Act.ZOOM, 200)
        kitty.legs = Random.nextInt(3, 7)
        zoomLeg(kitty)
        // Sometimes a calm cat that is not lounging gives chase.
        val friend = others(kitty).firstOrNull { it.act.calm && it.act != Act.LOUNGE }
        // Starting at round 4 allows at most one tag back before MAX_ROUNDS; chase() also turns
        // this cat's zoom into a flight.
        if (friend != null && Random.nextDouble() < THIRD_CAT) chase(friend, kitty, 4)
    }

    private fun zoomLeg(kitty: Kitty) {
        // Only a zooming cat runs legs; a cat whose act changed meanwhile is left alone.
        if (kitty.act != Act.ZOOM) return
        // legs counts down before each leg, so legs = 3 runs three legs and the fourth call rests.
        if (--kitty.legs < 0) return rest(kitty)
        // Prefer a long leg, else any.
        kitty.target = roam(kitty, ZOOM_REACH) ?: roam(kitty, MIN_WANDER)
        kitty.look = kitty.target
        if (kitty.body.onGround() && Random.nextDouble() < THIRD_CAT) kitty.lift = HOP
    }

    /** Hunt play: the cat darts after imaginary bugs nearby and pounces at the end. */
    private fun hunt(kitty: Kitty) {
        begin(kitty, Act.HUNT, Random.nextInt(70, 140))
        kitty.target = bug(kitty)
    }

    private fun bug(kitty: Kitty): Vec3? {
        val from = kitty.body.position()
        val spot = ground?.area
            ?.filter { Math.hypot(it.x - from.x, it.z - from.z) in 0.6..BUG_RANGE && clear(from, it) }
            ?.randomOrNull() ?: return null
        // A little scatter off the block centre.
        return spot.add(Random.nextDouble(-0.3, 0.3), 0.0, Random.nextDouble(-0.3, 0.3))
    }

    private fun hunting(kitty: Kitty) {
        // Every few beats pick a new bug and watch it a moment before moving.
        if (kitty.beat-- <= 0) {
            kitty.beat = Random.nextInt(6, 16)
            kitty.target = bug(kitty) ?: kitty.target
            kitty.pause = Random.nextInt(0, 6)
        }
        val target = kitty.target ?: return brake(kitty)
        // Every seventh beat the cat glances up above the bug instead of at it.
        kitty.look = target.add(0.0, if (kitty.beat % 7 == 0) 0.9 else 0.05, 0.0)
        if (kitty.pause > 0) {
            kitty.pause--
            kitty.face = yawTo(kitty.body.position(), target)
            kitty.body.pose = Pose.CROUCHING
            return brake(kitty)
        }
        kitty.body.pose = Pose.STANDING
        if (!drive(kitty, target, TROT, 0.4)) return
        if (kitty.body.onGround() && Random.nextDouble() < 0.25) kitty.lift = HOP
    }

    /** Spooked: one panicked hop and a run to a fresh spot before settling down again. */
    private fun startle(kitty: Kitty) {
        begin(kitty, Act.STARTLE, Random.nextInt(25, 40))
        kitty.lift = STARTLE_HOP
        // A startled cat turns to face away from where it faced.
        kitty.face = kitty.bodyYaw + 180.0f
        kitty.target = roam(kitty, MIN_WANDER)
    }

    private fun startled(kitty: Kitty) {
        // Wait out the scare's opening airtime before running off.
        if (kitty.age < 8) return brake(kitty)
        if (drive(kitty, kitty.target, RUN, ARRIVE)) sit(kitty)
    }

    // --- Movement --------------------------------------------------------------------------------

    private fun brake(kitty: Kitty) = travel(kitty, 0.0, 0.0, 0.0)

    /**
     * Steers the cat toward [target] at [pace], turning gradually, until it is within [reach].
     * Returns true once arrived or without a target.
     */
    private fun drive(kitty: Kitty, target: Vec3?, pace: Double, reach: Double, ignore: Kitty? = null): Boolean {
        val from = kitty.body.position()
        // No target counts as arrived, and the cat brakes.
        if (target == null) return brake(kitty).let { true }
        var dx = target.x - from.x
        var dz = target.z - from.z
        val distance = Math.hypot(dx, dz)
        if (distance <= reach) {
            brake(kitty)
            return true
        }
        // Nearby cats, other than [ignore], push the heading away from them.
        dx /= distance
        dz /= distance
        for (other in cats) {
            // The cat being approached is skipped, so a chaser or stalker can close in on it.
            if (other === kitty || other === ignore) continue
            val ox = from.x - other.body.x
            val oz = from.z - other.body.z
            val apart = Math.hypot(ox, oz)
            if (apart >= SPACE || apart < 1.0e-4) continue
            // Push grows linearly as bodies close: at 0.5 apart it is (1 - 0.5) / 1 * 1.6 = 0.8,
            // added to the unit heading.
            val push = (SPACE - apart) / SPACE * AVOID
            dx += ox / apart * push
            dz += oz / apart * push
        }
        // When no bend leads onto walkable floor the cat brakes and reports not arrived, so the
        // stall watch can replan.
        val wanted = passable(from, yawOf(dx, dz)) ?: return brake(kitty).let { false }
        // The travel heading turns at most MOVE_TURN degrees per tick.
        kitty.moveYaw = kitty.moveYaw + Mth.wrapDegrees(wanted - kitty.moveYaw)
            .coerceIn(-MOVE_TURN, MOVE_TURN)
        val radians = Math.toRadians(kitty.moveYaw.toDouble())
        // Slow down as the target nears.
        val slowing = minOf(1.0, distance / (pace * 4.0) + 0.35)
        travel(kitty, -sin(radians), cos(radians), pace * slowing)
        return false
    }

    /** The walkable bend nearest the wanted heading, or nothing when a wall stops every option. */
    private fun passable(from: Vec3, yaw: Float): Float? {
        val floors = ground?.floors ?: return null
        // A cat off the map keeps the wanted heading unchanged.
        val here = floors[column(from.x, from.z)] ?: return yaw
        // Bends are tried nearest first, alternating sides, up to 115 degrees off the wanted
        // heading.
        for (turn in floatArrayOf(0.0f, 25.0f, -25.0f, 50.0f, -50.0f, 80.0f, -80.0f, 115.0f, -115.0f)) {
            val radians = Math.toRadians((yaw + turn).toDouble())
            val ahead = floors[column(from.x - sin(radians) * PROBE, from.z + cos(radians) * PROBE)] ?: continue
            // Only steps of a block or less.
            if (abs(ahead - here) <= PLAY_RISE) return yaw + turn
        }
        return null
    }

    /**
     * One tick of movement: momentum with grip, a push along [dirX], [dirZ] while on the ground,
     * no step off the playground or over a block unless [free], gravity, and a jump when blocked
     * by a climbable step.
     */
    private fun travel(kitty: Kitty, dirX: Double, dirZ: Double, pace: Double, free: Boolean = false) {
        val body = kitty.body
        val grounded = body.onGround()
        val grip = if (grounded) GROUND_GRIP else AIR_GRIP
        // Scaling the push by (1 - GROUND_GRIP) makes pace the settled ground speed: v = v * 0.546
        // + pace * 0.454 holds at v = pace.
        val push = if (grounded) pace * (1.0 - GROUND_GRIP) else 0.0
        kitty.vx = kitty.vx * grip + dirX * push
        kitty.vz = kitty.vz * grip + dirZ * push
        val from = body.position()
        // A step that would leave the mapped floor or change height by more than a block zeroes
        // the planar speed.
        if (!free && !safe(from, kitty.vx, kitty.vz)) {
            kitty.vx = 0.0
            kitty.vz = 0.0
        }
        val speed = Math.hypot(kitty.vx, kitty.vz)
        // Travel moves by vx, vz and lift through body.move(), not by the entity's own velocity.
        val climb = speed > 1.0e-3 && climbs(from, kitty.vx / speed, kitty.vz / speed)
        val rise = kitty.lift
        body.move(MoverType.SELF, Vec3(kitty.vx, rise, kitty.vz))
        // Gravity and air drag.
        kitty.lift = if (body.onGround()) -GRAVITY else (rise - GRAVITY) * DRAG
        // Hitting a ceiling on the way up ends the rise at once.
        if (body.verticalCollision && rise > 0.0) kitty.lift = 0.0
        if (body.horizontalCollision) {
            // Keep only the movement that actually happened, and jump up a step ahead.
            kitty.vx = body.x - from.x
            kitty.vz = body.z - from.z
            // Jumps only when the column ahead rises past CLIMB and the cat is on the ground after
            // the blocked move.
            if (climb && body.onGround()) kitty.lift = JUMP
        }
    }

    /** Whether the move ahead stays on the playground without a rise or drop of more than a block. */
    private fun safe(from: Vec3, vx: Double, vz: Double): Boolean {
        val floors = ground?.floors ?: return true
        // A cat not on a mapped column is never held back, so it can walk back onto the
        // playground.
        val here = floors[column(from.x, from.z)] ?: return true
        val speed = Math.hypot(vx, vz)
        if (speed < 1.0e-4) return true
        // Looks one step plus SIGHT_SLACK ahead, so the edge is caught before the body reaches it.
        val reach = speed + SIGHT_SLACK
        val ahead = floors[column(from.x + vx / speed * reach, from.z + vz / speed * reach)] ?: return false
        return abs(ahead - here) <= PLAY_RISE
    }

    /** Whether the column right ahead rises more than [CLIMB] above the feet. */
    private fun climbs(from: Vec3, dirX: Double, dirZ: Double): Boolean {
        val floors = ground?.floors ?: return false
        val ahead = floors[column(from.x + dirX * PROBE, from.z + dirZ * PROBE)] ?: return false
        return ahead - from.y > CLIMB
    }

    /** Whether a straight walk from [from] to [to] stays on the playground without a step of more
     *  than a block. */
    private fun clear(from: Vec3, to: Vec3): Boolean {
        // Without a playground no route counts as clear.
        val floors = ground?.floors ?: return false
        val distance = Math.hypot(to.x - from.x, to.z - from.z)
        // When the start column is unmapped, the cat's own height stands in for it.
        var last = floors[column(from.x, from.z)] ?: from.y
        var travelled = 0.0
        // Samples every PATH_STEP from the start: a distance of 1.0 checks 0, 0.3, 0.6 and 0.9, so
        // the last sample may fall short of the end by up to a step.
        while (travelled <= distance) {
            val share = if (distance > 0.0) travelled / distance else 1.0
            val height = floors[column(from.x + (to.x - from.x) * share, from.z + (to.z - from.z) * share)]
                ?: return false
            if (abs(height - last) > PLAY_RISE) return false
            last = height
            travelled += PATH_STEP
        }
        return true
    }

    // --- Presentation ----------------------------------------------------------------------------

    private fun orient(kitty: Kitty) {
        val body = kitty.body
        val dx = body.x - body.xo
        val dz = body.z - body.zo
        val moving = Math.hypot(dx, dz) > MOVING
        val face = kitty.face
        // A wiggle sways around its facing, a moving cat turns toward its travel, and any other
        // cat turns toward its set facing.
        when {
            // The wiggle sways up to 7 degrees either side of its facing.
            kitty.act == Act.WIGGLE -> kitty.bodyYaw = (face ?: kitty.bodyYaw) +
                (sin(kitty.age * 1.7) * 7.0).toFloat()
            moving && kitty.act != Act.POUNCE -> {
                val want = yawOf(dx, dz)
                // A moving body closes 35% of the gap to its travel heading each tick.
                kitty.bodyYaw = kitty.bodyYaw + Mth.wrapDegrees(want - kitty.bodyYaw) * BODY_SHARE
            }
            face != null -> kitty.bodyYaw = kitty.bodyYaw +
                Mth.wrapDegrees(face - kitty.bodyYaw).coerceIn(-16.0f, 16.0f)
        }
        // A still cat's travel heading follows the body, so it starts off the way it faces.
        if (!moving) kitty.moveYaw = kitty.bodyYaw
        val eye = body.position().add(0.0, EYE, 0.0)
        var headGoal = kitty.look?.let { yawTo(eye, it) } ?: kitty.bodyYaw
        var pitchGoal = kitty.look?.let { pitchTo(eye, it) } ?: 0.0f
        // Grooming: the head sweeps slowly from side to side, tilted down.
        if (kitty.act == Act.GROOM) {
            headGoal = kitty.bodyYaw + (sin(kitty.age * 0.35) * 25.0).toFloat()
            pitchGoal = 38.0f + (sin(kitty.age * 0.9) * 6.0).toFloat()
        }
        // Head turns lag behind the gaze; past [HEAD_RANGE] off the body, a moving cat's head is
        // held back and a still cat's body turns along.
        kitty.headYaw = kitty.headYaw + Mth.wrapDegrees(headGoal - kitty.headYaw)
            .coerceIn(-HEAD_TURN, HEAD_TURN)
        val twist = Mth.wrapDegrees(kitty.headYaw - kitty.bodyYaw)
        // Past HEAD_RANGE, a moving cat's head is clamped, while a still cat's body turns by the
        // excess.
        if (abs(twist) > HEAD_RANGE) {
            if (moving) kitty.headYaw = kitty.bodyYaw + twist.coerceIn(-HEAD_RANGE, HEAD_RANGE)
            else kitty.bodyYaw = kitty.bodyYaw + (abs(twist) - HEAD_RANGE) * sign(twist)
        }
        // The goal is clamped to MAX_PITCH and the pitch moves at most PITCH_TURN per tick.
        kitty.pitch += (pitchGoal.coerceIn(-MAX_PITCH, MAX_PITCH) - kitty.pitch)
            .coerceIn(-PITCH_TURN, PITCH_TURN)
    }

    /** Copies the cat's rotations onto its body. */
    private fun apply(kitty: Kitty) {
        val body = kitty.body
        body.yRot = kitty.bodyYaw
        body.yBodyRot = kitty.bodyYaw
        body.yHeadRot = kitty.headYaw
        body.xRot = kitty.pitch
    }

    /**
     * Minecraft's yaw: 0 faces +z and 90 faces -x, matching the -sin, cos heading used by drive().
     */
    private fun yawOf(x: Double, z: Double): Float =
        Math.toDegrees(atan2(-x, z)).toFloat()

    private fun yawTo(from: Vec3, to: Vec3): Float = yawOf(to.x - from.x, to.z - from.z)

    private fun pitchTo(from: Vec3, to: Vec3): Float =
        -Math.toDegrees(atan2(to.y - from.y, Math.hypot(to.x - from.x, to.z - from.z))).toFloat()

    // --- State -----------------------------------------------------------------------------------

    /** [playing] acts drain energy and end when the scene holds still; [calm] cats may be picked
     *  as partners. */
    private enum class Act(val playing: Boolean, val calm: Boolean) {
        // HUNT is both playing and calm: it drains energy yet may be picked as a partner.
        WANDER(false, true), SIT(false, true), GROOM(false, true), LOUNGE(false, true),
        STALK(true, false), WIGGLE(true, false), POUNCE(true, false), WRESTLE(true, false), PINNED(true, false),
        SWAT(true, false),
        CHASE(true, false), FLEE(true, false),
        ZOOM(true, false), HUNT(true, true),
        STARTLE(true, false),
    }

    private class Kitty(val body: Cat) {
        var act = Act.SIT
        var ticks = 0
        var age = 0
        var target: Vec3? = null
        var mate: Kitty? = null
        /** Tag rounds played so far, so the relay stays short. */
        var rounds = 0
        /** Zoom legs still to run. */
        var legs = 0
        /** Ticks to rest still: chase pause after a tag, hunt watch between twitches. */
        var pause = 0
        /** Planar velocity. */
        var vx = 0.0
        var vz = 0.0
        var lift = 0.0
        var airborne = false
        var moveYaw = body.yRot
        var bodyYaw = body.yRot
        var headYaw = body.yRot
        var pitch = 0f
        /** Heading the body turns toward instead of its travel (wiggle pose, swat facing). */
        var face: Float? = null
        var look: Vec3? = null
        /** Drains while playing, rebuilt while resting; low energy means quieter choices. */
        var energy = Random.nextDouble(0.75, 1.0)
        /** Consecutive ticks of wanting to move without moving. */
        var stall = 0
        /** Shared restless counter: hunt twitch beats, swat and tussle rhythms. */
        var beat = 0
    }

    private class Playground(val camera: Vec3, val center: Vec3, val area: List<Vec3>, val count: Int) {
        /** Floor height per column of the area. */
        val floors = area.associate { column(it.x, it.z) to it.y }
    }

}
