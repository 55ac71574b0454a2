package org.melmevik.polyplus.client.lobby

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sign
import kotlin.math.sin
import kotlin.random.Random

import net.minecraft.class_1297
import net.minecraft.class_1299
import net.minecraft.class_1313
import net.minecraft.class_1451
import net.minecraft.class_2246
import net.minecraft.class_2248
import net.minecraft.class_2338
import net.minecraft.class_2350
import net.minecraft.class_243
import net.minecraft.class_2487
import net.minecraft.class_3481
import net.minecraft.class_3532
import net.minecraft.class_4050
import net.minecraft.class_638

/**
 * Cats that play in the lobby preview.
 *
 * Cats only appear near a village: a villager among the props, a bell, or several kinds of
 * workstation around the stage. Two or three of them move over a heightfield of the chosen play
 * area with their own simple physics, and follow a weighted state machine: sitting, grooming,
 * lounging and wandering, play with each other (stalk, wiggle and pounce, wrestle, swat, chase and
 * flee) or alone (zoomies, bug hunts). Playing tires a cat and resting restores it; while the
 * camera holds still they only rest.
 */
object LobbyCats {
    /** Base chance a prepared scene gets cats. */
    private const val CHANCE = 0.30
    private const val VILLAGER = "villager"

    /** System property that forces cats into every scene near a village. */
    private const val FORCE_PROPERTY = "polyplus.cats"

    /** Chance a third cat joins. */
    private const val THIRD_CAT = 0.35

    private const val VILLAGE_RADIUS = 24
    private const val VILLAGE_DEPTH = 8
    private const val MIN_WORKSTATIONS = 3
    private const val SEARCH_RADIUS = 12
    private const val SEARCH_UP = 3
    private const val SEARCH_DOWN = 4

    /** Horizontal reach of a play area around its center spot. */
    private const val PLAY_RADIUS = 6.0

    /** Height difference allowed within a play area. */
    private const val PLAY_RISE = 1.0

    /** Minimum number of spots a play area needs before cats join at all. */
    private const val MIN_ROOM = 24

    /**
     * Number of the roomiest candidate centers the random pick chooses from.
     */
    private const val PICKS = 4

    /** Clearance every cat keeps from the scene's models (columns and height, blocks). */
    private const val CAST_CLEARANCE = 1.3

    /** Distance every spot keeps from the line between the camera and the stage aim. */
    private const val LENS_CLEARANCE = 1.2

    /** Minimum depth in front of the camera for every spot. */
    private const val MIN_DEPTH = 1.5

    /** Height above the feet that must be visible from the camera. */
    private const val SIGHT_HEIGHT = 0.35

    /** Slack allowed on the sight test. */
    private const val SIGHT_SLACK = 0.3

    /** Cat size for the interface overlap test. */
    private const val CAT_HEIGHT = 0.8
    private const val CAT_WIDTH = 1.1

    // --- Movement tuning (heightfield model) -------------------------------------------------

    private const val PATH_STEP = 0.3
    /**
     * Largest floor height difference between neighbouring columns that counts as walkable.
     */
    private const val MAX_STEP = 1.0
    /**
     * Rise of the floor ahead, above the feet, that makes a blocked cat hop.
     */
    private const val CLIMB = 0.55
    private const val PROBE = 0.7

    /** Horizontal grip per tick (friction on the ground, air carries momentum). */
    private const val GROUND_GRIP = 0.546
    private const val AIR_GRIP = 0.91
    private const val GRAVITY = 0.08
    private const val DRAG = 0.98

    /** Vertical speed of a climbing hop. */
    private const val JUMP = 0.42

    /** Max heading turn per tick (degrees). */
    private const val MOVE_TURN = 90f

    /** Share of the travel-direction error the body turns per tick while moving. */
    private const val BODY_SHARE = 0.35f

    /** Max head turn rate and how far the head may swing off the body (degrees). */
    private const val HEAD_TURN = 18f
    private const val HEAD_RANGE = 75f

    /** Pitch slew (degrees per tick) and the pitch clamp. */
    private const val PITCH_TURN = 10f
    private const val MAX_PITCH = 40f

    /** The slow settle toward a fixed pose facing (degrees per tick). */
    private const val FACE_TURN = 8f

    /** Eye height above the feet. */
    private const val EYE = 0.45
    // --- Gaits and personality ------------------------------------------------------------

    private const val MOVING = 0.015
    /**
     * Speed above which a cat on the ground is flagged as sprinting.
     */
    private const val SPRINTING = 0.17

    /** Separation radius between moving cats (blocks). */
    private const val SPACE = 1.0

    /** Strength of the push away from a nearby cat. */
    private const val AVOID = 1.6

    /** Paces (blocks per tick): walk, trot, run, flee, zoom and creep. */
    private const val WALK = 0.127
    private const val TROT = 0.200
    private const val RUN = 0.270
    private const val FLEE = 0.250
    private const val ZOOM = 0.320
    private const val CREEP = 0.040
    /**
     * Distance at which a travelling cat counts as arrived.
     */
    private const val ARRIVE = 0.3
    private const val TAG_REACH = 0.6
    private const val SWAT_REACH = 0.9

    /** Distance a stalker stops from its prey before crouching in. */
    private const val STALK_GAP = 2.0

    // --- Feats and flops --------------------------------------------------------------------

    /** Lift at the start of a pounce. */
    private const val POUNCE_LIFT = 0.36

    /** Distance a pounce lands short of the prey. */
    private const val POUNCE_SHORT = 0.45

    /** Ticks of flight a pounce's horizontal speed is spread over. */
    private const val POUNCE_FLIGHT = 6.6

    /** Max horizontal speed of a pounce. */
    private const val MAX_LEAP = 0.45

    /** Small hop lift. */
    private const val HOP = 0.22

    /** Rearing hop lift while swatting. */
    private const val REAR = 0.27

    /** Flinch hops when something close startles a cat. */
    private const val STARTLE_HOP = 0.38

    /** Distance under which a landed pounce turns into a wrestle. */
    private const val WRESTLE_REACH = 1.4

    // --- Chase / prey AI -------------------------------------------------------------------

    /** The prey grows nervous when a chaser slips inside this gap. */
    private const val JUKE_RANGE = 1.6

    /** Chance per tick of a juke while the chaser is that close. */
    private const val JUKE_ODDS = 0.12

    /** Ticks ahead a chaser aims along the prey's motion. */
    private const val LEAD_TICKS = 6.0

    /** Farthest escape spot from a fleeing cat (blocks). */
    private const val ESCAPE_REACH = 4.5

    /** Minimum distance of a roam target (blocks). */
    private const val MIN_WANDER = 1.5

    /** Minimum length of a zoom leg (blocks). */
    private const val ZOOM_REACH = 3.0

    /** Room the roam picker keeps from other cats and their targets (blocks). */
    private const val CROWD = 1.2
    /**
     * Farthest a bug spot may be from the hunter. The nearest is 0.6.
     */
    private const val BUG_RANGE = 1.4

    /** Ticks without progress before a travelling cat re-decides. */
    private const val STALL_TICKS = 10

    /** Ticks the new chaser waits after a tag-back. */
    private const val TAG_PAUSE_TICKS = 8

    /** Length of a chase. */
    private const val CHASE_TICKS = 140

    /** Tag-backs that may chain in one game. */
    private const val MAX_ROUNDS = 5

    /** Roll thresholds after a tag: tag back, or wrestle. */
    private const val TAG_BACK = 0.60
    /**
     * Rolls from TAG_BACK up to this value wrestle, and higher rolls end the game.
     */
    private const val TAG_WRESTLE = 0.75
    /** Rest needs appetite: playing drains energy; tired cats groom and sprawl and only
     *  reluctantly start engagements. */
    private const val PLAY_DRAIN = 0.0035
    private const val REST_GAIN = 0.004
    /**
     * Energy below which a cat only rests or wanders.
     */
    private const val PLAYFUL = 0.45
    /** Cat coat variants. */
    private val VARIANTS = listOf(
        "tabby", "black", "red", "siamese", "british_shorthair", "calico",
        "persian", "ragdoll", "white", "jellie", "all_black",
    )

    private val WORKSTATIONS = setOf(
        class_2246.field_16330, class_2246.field_16336, class_2246.field_16331, class_2246.field_16329,
        class_2246.field_16335, class_2246.field_10083, class_2246.field_16337,
    )

    /**
     * playing acts drain energy and rest acts restore it. calm acts make a cat eligible as another
     * cat's partner.
     */
    private enum class Act(val playing: Boolean, val calm: Boolean) {
        WANDER(false, true),
        SIT(false, true),
        GROOM(false, true),
        LOUNGE(false, true), // lying on the side
        STALK(true, false),
        WIGGLE(true, false),
        POUNCE(true, false),
        WRESTLE(true, false),
        PINNED(true, false),
        SWAT(true, false),
        CHASE(true, false),
        FLEE(true, false),
        ZOOM(true, false),
        HUNT(true, true),    // creeping after an imaginary bug
        STARTLE(true, false), // flinch hop, then a run
    }

    /**
     * One record per cat body holds all of its behaviour, motion and facing state.
     */
    private class Kitty(val body: class_1451) {
        var act = Act.SIT
        var ticks = 0
        var age = 0 // ticks in the current act
        var target: class_243? = null
        var mate: Kitty? = null // prey/ally in a chase, stalk, wrestle, or swat event
        var rounds = 0 // tag-backs so far in this game
        var legs = 0 // zoom legs left in the current burst
        var pause = 0 // ticks to hold still
        var vx = 0.0
        var vz = 0.0
        var lift = 0.0
        var airborne = false
        var moveYaw = body.method_36454()
        var bodyYaw = body.method_36454()
        var headYaw = body.method_36454()
        var pitch = 0f
        var face: Float? = null // facing to turn toward while standing still
        var look: class_243? = null
        /**
         * Cats start with energy from 0.75 to 1.0, so new cats are playful.
         */
        var energy = Random.nextDouble(0.75, 1.0)
        var stall = 0
        var beat = 0 // generic cycle counter (hunt, swat, wrestle)
    }

    // --- State ----------------------------------------------------------------------------

    private class Playground(
        val camera: class_243,
        val center: class_243,
        val area: List<class_243>,
        val count: Int,
    ) {
        /** Floor height of each area spot, by column. */
        val floors: Map<Long, Double> = area.associate { column(it.field_1352, it.field_1350) to it.field_1351 }
    }

    /**
     * pending holds a chosen area until the reveal reaches it. ground is the area in use while
     * cats are out.
     */
    private var pending: Playground? = null
    private var ground: Playground? = null
    private val cats = mutableListOf<Kitty>()
    private var warned = false
    private var quiet = false

    /** Whether the entity is one of the lobby cats. */
    fun owns(entity: class_1297): Boolean = cats.any { it.body === entity }

    /** Packed key of the block column at x/z. */
    private fun column(x: Double, z: Double): Long =
        class_2338.method_10064(floor(x).toInt(), 0, floor(z).toInt())

    // --- Preparation ------------------------------------------------------------------------

    fun onSceneShown(level: class_638, stage: LobbyStage, props: List<class_1297>, aspect: Double) {
        // Earlier cats go; a fresh roll decides whether this scene gets any.
        stop()
        runCatching {
            val forced = java.lang.Boolean.getBoolean(FORCE_PROPERTY)
            // The property skips only the chance roll. The village test still has to pass.
            if (!forced && Random.nextDouble() >= CHANCE) return
            if (!village(level, LobbyCompat.blockAt(stage.aim), props)) return
            pending = playground(level, stage, props, aspect)
        }.onFailure { failed("prepare", it) }
    }

    private fun failed(step: String, error: Throwable) {
        if (warned) return
        warned = true
        LOBBY_LOGGER.warn("Lobby cats could not {}", step, error)
    }

    /** Something worth cats: a roaming villager, or common village furnishings nearby. */
    private fun village(level: class_638, center: class_2338, props: List<class_1297>): Boolean {
        // A villager among the props is matched by the path of its entity type id, without a
        // namespace.
        if (props.any { class_1299.method_5890(it.method_5864()).method_12832() == VILLAGER }) return true
        val stations = HashSet<class_2248>()
        val from = center.method_10069(-VILLAGE_RADIUS, -VILLAGE_DEPTH, -VILLAGE_RADIUS)
        val to = center.method_10069(VILLAGE_RADIUS, VILLAGE_DEPTH, VILLAGE_RADIUS)
        for (pos in LobbyCompat.between(from, to)) {
            val block = level.method_8320(pos).method_26204()
            if (block == class_2246.field_16332) return true
            // add is true only for a kind not seen before, so MIN_WORKSTATIONS counts distinct
            // kinds: three of the same workstation do not count.
            if (block in WORKSTATIONS && stations.add(block) && stations.size >= MIN_WORKSTATIONS) {
                return true
            }
        }
        return false
    }

    /**
     * The area cats may use: standable spots around the stage aim that keep clear of the cast,
     * stay visible from the camera and out from under the interface, grouped into connected
     * patches. One of the roomiest candidates is picked at random.
     */
    private fun playground(
        level: class_638,
        stage: LobbyStage,
        props: List<class_1297>,
        aspect: Double,
    ): Playground? {
        val camera = stage.camera()
        val view = LobbyEntrance.view(camera, stage.yaw, stage.pitch, 34f, aspect)
        val cast = (stage.slots + stage.background).map { it.pos } + props.map { it.method_73189() }
        val origin = LobbyCompat.blockAt(stage.aim)
        val spots = ArrayList<class_243>()
        for (dx in -SEARCH_RADIUS..SEARCH_RADIUS) {
            for (dz in -SEARCH_RADIUS..SEARCH_RADIUS) {
                val column = origin.method_10069(dx, 0, dz)
                val feet = surface(level, column) ?: continue
                if (fits(level, view, stage.aim, cast, feet)) spots.add(feet)
            }
        }
        val patches = patches(spots)
        // Each spot is paired with every spot of its own patch within PLAY_RADIUS and PLAY_RISE.
        // Only centers with at least MIN_ROOM such spots qualify.
        val roomy = spots.map { spot ->
            spot to spots.filter { patches[it] == patches[spot] && near(it, spot) }
        }.filter { it.second.size >= MIN_ROOM }
        // Candidates are sorted by size and one of the top PICKS is taken at random. With no
        // qualifying center the scene gets no cats.
        val pair = roomy.sortedByDescending { it.second.size }.take(PICKS)
            .randomOrNull() ?: return null
        val center = pair.first
        return Playground(camera, center, pair.second, if (Random.nextDouble() < THIRD_CAT) 3 else 2)
    }

    /** Flood-fills the zone's columns into connected patches (walking connectivity). */
    private fun patches(spots: List<class_243>): Map<class_243, Int> {
        val byColumn = spots.associateBy { column(it.field_1352, it.field_1350) }
        val patch = HashMap<class_243, Int>()
        for (start in spots) {
            if (start in patch) continue
            // Ids come from the number of spots already assigned, so they are unique but not
            // consecutive: a first patch of 5 spots gets 0 and the next gets 5. Only equality
            // between ids is used.
            val id = patch.size
            val queue = ArrayDeque(listOf(start))
            patch[start] = id
            while (queue.isNotEmpty()) {
                val spot = queue.removeFirst()
                for (direction in class_2350.class_2353.field_11062) {
                    val next = byColumn[column(
                        spot.field_1352 + direction.method_10148(), spot.field_1350 + direction.method_10165(),
                    )] ?: continue
                    // Neighbours join a patch only across a height difference of at most MAX_STEP,
                    // which is the same rule the movement code walks by.
                    if (next in patch || abs(next.field_1351 - spot.field_1351) > MAX_STEP) continue
                    patch[next] = id
                    queue.add(next)
                }
            }
        }
        return patch
    }

    private fun near(a: class_243, b: class_243): Boolean =
        hypot(a.field_1352 - b.field_1352, a.field_1350 - b.field_1350) <= PLAY_RADIUS &&
            abs(a.field_1351 - b.field_1351) <= PLAY_RISE

    /** The walkable floor at a column, if a cat-sized body can stand there. */
    private fun surface(level: class_638, column: class_2338): class_243? {
        // The scan runs from SEARCH_UP above down to SEARCH_DOWN below, so the highest standable
        // spot in the column wins. A ruled-out floor rejects the whole column, and no lower spot
        // is tried.
        for (dy in SEARCH_UP downTo -SEARCH_DOWN) {
            val pos = column.method_10069(0, dy, 0)
            if (!LobbyStage.canStand(level, pos)) continue
            val below = pos.method_10074()
            // A few kinds of floor are ruled out.
            val floorState = level.method_8320(below)
            if (floorState.method_26164(class_3481.field_15503) ||
                floorState.method_26164(class_3481.field_23799) ||
                floorState.method_27852(class_2246.field_10029) ||
                floorState.method_27852(class_2246.field_10092)
            ) return null
            // Floors whose shape reaches above a full block are rejected. The feet sit at the
            // block below plus that top height.
            val top = floorState.method_26220(level, below).method_1105(class_2350.class_2351.field_11052)
            return if (top > 1.0) null else class_243(
                pos.method_10263() + 0.5, below.method_10264() + top, pos.method_10260() + 0.5,
            )
        }
        return null
    }

    /** Casters + camera sightline + framing clearance for one candidate spot. */
    private fun fits(
        level: class_638,
        view: LobbyEntrance.View,
        aim: class_243,
        cast: List<class_243>,
        feet: class_243,
    ): Boolean {
        // A spot is too close to the cast when it is within CAST_CLEARANCE horizontally and less
        // than 2 blocks apart vertically.
        if (cast.any {
                hypot(it.field_1352 - feet.field_1352, it.field_1350 - feet.field_1350) < CAST_CLEARANCE &&
                    abs(it.field_1351 - feet.field_1351) < 2.0
            }
        ) {
            return false
        }
        // Keep off the line from the camera to the aim, and far enough in front of the camera.
        if (gap(view.camera, aim, feet) < LENS_CLEARANCE) return false
        // This is the depth along the view direction, not the straight distance, so spots off to
        // the side still need MIN_DEPTH in front.
        if (feet.method_1020(view.camera).method_1026(view.look) < MIN_DEPTH) return false
        // Keep the cat out from under the interface.
        if (LobbyStage.underInterface(view, feet, CAT_HEIGHT, CAT_WIDTH)) return false
        val eye = feet.method_1031(0.0, SIGHT_HEIGHT, 0.0)
        // The spot counts as visible when the ray from the camera gets to within SIGHT_SLACK of
        // the point SIGHT_HEIGHT above the feet.
        return LobbyStage.reach(level, view.camera, eye) >= view.camera.method_1022(eye) - SIGHT_SLACK
    }

    /** Distance from a point to the segment between `from` and `to`. */
    private fun gap(from: class_243, to: class_243, point: class_243): Double {
        val line = to.method_1020(from)
        // Clamping the share to 0..1 measures the distance to the segment, so points beyond the
        // camera or the aim are measured to the nearer end.
        val share = (point.method_1020(from).method_1026(line) / line.method_1027()).coerceIn(0.0, 1.0)
        return point.method_1022(from.method_1019(line.method_1021(share)))
    }

    // --- First reveal: the cats appear ------------------------------------------------------

    fun tick(level: class_638, still: Boolean) {
        quiet = still
        runCatching {
            val zone = pending
            // Cats spawn only once the reveal has started and the column under the play area's
            // center is revealed. Until then the area waits in pending.
            if (zone != null && LobbyScene.revealStarted() &&
                !LobbyScene.unrevealed(floor(zone.center.field_1352).toInt(), floor(zone.center.field_1350).toInt())
            ) {
                spawn(level, zone)
            }
            // Removed bodies leave the list, and any mate pointing at a removed body is cleared so
            // no partner is left chasing or wrestling it.
            if (cats.removeAll { it.body.method_31481() }) {
                for (kitty in cats) kitty.mate = kitty.mate?.takeUnless { it.body.method_31481() }
            }
            for (kitty in cats) {
                val body = kitty.body
                body.method_22862()
                val yawBefore = body.method_36454()
                val bodyBefore = body.field_6283
                val headBefore = body.field_6241
                val pitchBefore = body.method_36455()
                body.field_6012++

                // The cat moves itself; the vanilla tick runs with zero motion.
                body.method_18799(class_243.field_1353)
                behave(kitty)
                orient(kitty)
                // apply runs before and after the vanilla tick, so whatever that tick changes in
                // the rotation fields is overwritten with the cat's own values.
                apply(kitty)
                body.method_5773()
                body.method_18799(class_243.field_1353)
                apply(kitty)
                // Rotation interpolates from the values before this tick.
                body.field_5982 = yawBefore
                body.field_6220 = bodyBefore
                body.field_6259 = headBefore
                body.field_6004 = pitchBefore
            }
        }.onFailure {
            failed("play", it)
            // On any failure every cat body is removed from the level and all state is dropped.
            // The warning is logged only once, because warned is never reset.
            for (kitty in cats) runCatching { LobbyCompat.removeEntity(level, kitty.body) }
            stop()
        }
    }

    fun stop() {
        // Forget the pending area, the active one and all cats.
        pending = null
        ground = null
        cats.clear()
    }

    private fun spawn(level: class_638, playground: Playground) {
        pending = null
        ground = playground
        val coats = VARIANTS.shuffled()
        val spots = ArrayList<class_243>()
        for (spot in playground.area.shuffled()) {
            if (spots.size >= playground.count) break
            // Spawn spots keep 2 blocks apart, so a crowded area may yield fewer cats than count.
            if (spots.none { hypot(it.field_1352 - spot.field_1352, it.field_1350 - spot.field_1350) < 2.0 }) {
                spots.add(spot)
            }
        }
        for ((index, spot) in spots.withIndex()) {
            // Coats are shuffled and indexed in order, so cats in one scene never share a coat
            // while there are fewer cats than variants.
            val body = create(level, coats[index % coats.size]) ?: continue
            body.method_5803(true)
            LobbyCompat.snapEntity(body, spot, Random.nextFloat() * 360f)
            body.field_6241 = body.method_36454()
            body.field_6283 = body.method_36454()
            body.method_22862()
            LobbyEntities.enter(level, body)
            if (level.method_8469(body.method_5628()) !== body) continue // the level did not take it
            val kitty = Kitty(body)
            sit(kitty)
            cats.add(kitty)
        }
    }

    private fun create(level: class_638, coat: String): class_1451? {
        val tag = class_2487()
        tag.method_10582("id", "minecraft:cat")
        tag.method_10582("variant", "minecraft:$coat")
        // A failed creation or an entity that is not a cat gives null, and that spot is skipped.
        return runCatching { LobbyEntities.create(level, tag) }.getOrNull() as? class_1451
    }

    // --- The mind ----------------------------------------------------------------------------

    private fun behave(kitty: Kitty) {
        kitty.age++
        // Energy: play drains the tank, rests fill it.
        kitty.energy = (kitty.energy + if (kitty.act.playing) -PLAY_DRAIN else REST_GAIN).coerceIn(0.0, 1.0)
        // A cat in mid-pounce is not interrupted, so it does not freeze in the air when the camera
        // goes still.
        if (quiet && kitty.act.playing && kitty.act != Act.POUNCE) rest(kitty)
        kitty.ticks--
        if (kitty.ticks <= 0) finish(kitty)
        val from = kitty.body.method_73189()
        when (kitty.act) {
            Act.SIT, Act.GROOM, Act.LOUNGE, Act.PINNED -> brake(kitty)

            Act.WANDER -> if (drive(kitty, kitty.target, WALK, ARRIVE)) wandered(kitty)

            Act.STALK -> stalking(kitty)

            Act.WIGGLE -> brake(kitty) // the wiggle itself lives in orient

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
        // The sprint flag follows the real speed. At steady pace TROT, RUN, FLEE and ZOOM exceed
        // SPRINTING, while WALK and CREEP do not.
        kitty.body.method_5728(kitty.body.method_24828() && hypot(kitty.vx, kitty.vz) > SPRINTING)
    }

    /** A travelling cat that stops making progress picks something new. */
    private fun watchStall(kitty: Kitty, from: class_243) {
        val travelling = kitty.act == Act.WANDER || kitty.act == Act.CHASE ||
            kitty.act == Act.FLEE || kitty.act == Act.ZOOM
        val moved = hypot(kitty.body.method_23317() - from.field_1352, kitty.body.method_23321() - from.field_1350)
        // Only travelling acts count toward a stall, never while a pause holds the cat still. Less
        // than MOVING per tick for STALL_TICKS ticks in a row forces a re-decision.
        kitty.stall = if (travelling && kitty.pause <= 0 && moved < MOVING) kitty.stall + 1 else 0
        if (kitty.stall < STALL_TICKS) return
        kitty.stall = 0
        when (kitty.act) {
            Act.FLEE -> kitty.target = escape(kitty, dodge = true)
            Act.ZOOM -> zoomLeg(kitty)
            else -> choose(kitty)
        }
    }

    private fun finish(kitty: Kitty) {
        when (kitty.act) {
            // A pinned cat is held another 10 ticks each time while its wrestler is still
            // wrestling, so it never gets up first.
            Act.PINNED -> if (kitty.mate?.act == Act.WRESTLE) kitty.ticks = 10 else choose(kitty)
            Act.STALK -> wiggle(kitty)
            Act.WIGGLE -> leap(kitty)
            Act.POUNCE -> landed(kitty)
            Act.WRESTLE -> scatter(kitty)
            Act.SWAT -> bolt(kitty)
            Act.ZOOM -> rest(kitty) // the burst burned itself out
            Act.HUNT -> leapAt(kitty, kitty.target) // pounce at the bug
            Act.STARTLE -> sit(kitty)
            else -> choose(kitty)
        }
    }

    private fun choose(kitty: Kitty) {
        // Only calm cats are offered as partners. HUNT is calm too, so a hunting cat can be drawn
        // into play.
        val partner = cats.filter { it !== kitty && it.act.calm }.randomOrNull()
        // While the camera holds still, only rest.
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
        if (partner != null) pick(
            2.2 to { chase(kitty, partner, rounds = 0) }, 2.2 to { stalk(kitty, partner) },
            1.4 to { swat(kitty, partner) }, 1.2 to { zoom(kitty) },
            1.2 to { hunt(kitty) }, 0.8 to { wander(kitty) }, 0.6 to { sit(kitty) },
        ) else pick(
            2.0 to { zoom(kitty) }, 3.0 to { hunt(kitty) },
            2.5 to { wander(kitty) }, 1.5 to { sit(kitty) }, 1.0 to { groom(kitty) },
        )
    }

    private fun pick(vararg options: Pair<Double, () -> Unit>) {
        // This is a weighted roll. With weights 3, 3 and 2 a roll of 5 passes the first (5 - 3 =
        // 2) and lands on the second (2 - 3 < 0).
        var roll = Random.nextDouble() * options.sumOf { it.first }
        for ((weight, action) in options) {
            roll -= weight
            if (roll <= 0) return action()
        }
        // Rounding can leave the roll just above zero after the loop, so the last option is the
        // fallback.
        options.last().second()
    }

    /**
     * begin clears target, mate, pause, face and look, so callers set those only after calling it.
     */
    private fun begin(kitty: Kitty, act: Act, ticks: Int) {
        val body = kitty.body
        body.method_6179(act == Act.SIT || act == Act.GROOM) // vanilla sitting pose
        body.method_16088(act == Act.LOUNGE || act == Act.PINNED) // lying flat on the side
        body.method_18380(
            if (act == Act.STALK || act == Act.WIGGLE) class_4050.field_18081 else class_4050.field_18076,
        )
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
        val play = ground ?: return
        val camera = play.camera
        kitty.look = if (Random.nextBoolean()) camera else
            others(kitty).randomOrNull()?.body?.method_73189()?.method_1031(0.0, 0.45, 0.0)
    }

    private fun groom(kitty: Kitty) {
        begin(kitty, Act.GROOM, Random.nextInt(50, 110))
    }

    private fun lounge(kitty: Kitty) {
        begin(kitty, Act.LOUNGE, Random.nextInt(80, 160))
    }

    /** Groom or sit, at random. */
    private fun rest(kitty: Kitty) {
        if (Random.nextBoolean()) groom(kitty) else sit(kitty)
    }

    private fun wander(kitty: Kitty) {
        begin(kitty, Act.WANDER, Random.nextInt(80, 160))
        kitty.target = roam(kitty, MIN_WANDER)
        kitty.look = kitty.target
    }

    private fun wandered(kitty: Kitty) {
        // Half the time roam on, otherwise sit down.
        if (Random.nextDouble() < 0.5) {
            kitty.target = roam(kitty, MIN_WANDER)
            kitty.look = kitty.target
        } else {
            sit(kitty)
        }
    }

    /** A random reachable spot at least `reach` away and clear of the other cats and their targets. */
    private fun roam(kitty: Kitty, reach: Double): class_243? {
        val from = kitty.body.method_73189()
        val crowd = others(kitty).flatMap { listOfNotNull(it.body.method_73189(), it.target) }
        val play = ground ?: return null
        val area = play.area
        return area.filter {
            hypot(it.field_1352 - from.field_1352, it.field_1350 - from.field_1350) >= reach &&
                crowd.none { spot -> hypot(spot.field_1352 - it.field_1352, spot.field_1350 - it.field_1350) < CROWD } &&
                clear(from, it)
        }.randomOrNull()
    }

    private fun stalk(kitty: Kitty, prey: Kitty) {
        begin(kitty, Act.STALK, Random.nextInt(30, 55))
        kitty.mate = prey
        // A moving prey sits down.
        if (prey.act == Act.WANDER || prey.act == Act.HUNT) sit(prey)
        // The prey stays put until after the stalk.
        prey.ticks = maxOf(prey.ticks, kitty.ticks + 40)
    }

    private fun stalking(kitty: Kitty) {
        val prey = kitty.mate
        if (prey == null) {
            choose(kitty)
            return
        }
        val at = prey.body.method_73189()
        kitty.look = at.method_1031(0.0, 0.225, 0.0)
        val from = kitty.body.method_73189()
        if (!clear(from, at)) {
            wander(kitty) // no clear walk to the prey: give up
            return
        }
        // The stalker creeps to within STALK_GAP and then holds its facing on the prey until the
        // stalk runs out and turns into a wiggle.
        if (drive(kitty, at, CREEP, STALK_GAP, ignore = prey)) kitty.face = yawTo(
            kitty.body.method_73189(), at,
        )
    }

    private fun wiggle(kitty: Kitty) {
        val prey = kitty.mate
        if (prey == null) {
            choose(kitty)
            return
        }
        begin(kitty, Act.WIGGLE, Random.nextInt(12, 24))
        kitty.mate = prey
        kitty.look = prey.body.method_73189().method_1031(0.0, 0.225, 0.0)
        kitty.face = yawTo(kitty.body.method_73189(), prey.body.method_73189())
    }

    private fun leap(kitty: Kitty) {
        val prey = kitty.mate
        if (prey == null) {
            choose(kitty)
            return
        }
        val from = kitty.body.method_73189()
        val at = prey.body.method_73189()
        val gap = hypot(at.field_1352 - from.field_1352, at.field_1350 - from.field_1350)
        if (gap <= POUNCE_SHORT || !clear(from, at)) {
            chase(kitty, prey, rounds = 0) // too close or blocked: chase instead
            return
        }
        // The fraction (gap - POUNCE_SHORT) / gap puts the landing POUNCE_SHORT short of the prey:
        // a gap of 2.0 gives 0.775.
        launch(kitty, from.method_35590(at, (gap - POUNCE_SHORT) / gap))
        // launch cleared the mate through begin, so it is set again for landed to find the prey.
        kitty.mate = prey
    }

    /** Pounces at a spot, or rests if the cat cannot reach it. */
    private fun leapAt(kitty: Kitty, spot: class_243?) {
        if (spot == null || !clear(kitty.body.method_73189(), spot)) {
            rest(kitty)
            return
        }
        launch(kitty, spot)
    }

    /** Starts a pounce toward a landing spot. */
    private fun launch(kitty: Kitty, spot: class_243) {
        begin(kitty, Act.POUNCE, 30)
        val from = kitty.body.method_73189()
        val dx = spot.field_1352 - from.field_1352
        val dz = spot.field_1350 - from.field_1350
        val gap = hypot(dx, dz)
        // The speed spreads the gap over POUNCE_FLIGHT ticks, capped at MAX_LEAP: a gap of 2.0
        // gives 0.303, and a gap of 3.0 gives 0.4545, capped to 0.45.
        val speed = minOf(MAX_LEAP, gap / POUNCE_FLIGHT)
        kitty.target = spot
        kitty.look = spot
        // For a near-zero gap the old velocity and heading are kept, so nothing is divided by
        // zero.
        if (gap > 1.0E-4) {
            kitty.vx = dx / gap * speed
            kitty.vz = dz / gap * speed
            kitty.moveYaw = yawOf(dx, dz)
            kitty.bodyYaw = kitty.moveYaw
        }
        kitty.lift = POUNCE_LIFT
        kitty.airborne = true
    }

    // --- Feats and flops --------------------------------------------------------------------

    /** Coasts through the air until the pounce lands. */
    private fun flying(kitty: Kitty) {
        travel(kitty, 0.0, 0.0, 0.0, free = true)
        // Landing needs a few ticks of age and a lift that is no longer rising, so the ground
        // contact at launch does not end the pounce at once.
        if (kitty.airborne && kitty.body.method_24828() && kitty.lift <= 0 && kitty.age > 2) {
            landed(kitty)
        }
    }

    private fun landed(kitty: Kitty) {
        kitty.airborne = false
        val prey = kitty.mate
        if (prey == null || prey.body.method_31481()) {
            rest(kitty)
            return
        }
        val gap = kitty.body.method_73189().method_1022(prey.body.method_73189())
        // Landed next to a calm prey: wrestle; otherwise chase it.
        if (gap <= WRESTLE_REACH && prey.act.calm) wrestle(kitty, prey)
        else chase(kitty, prey, rounds = 0)
    }

    private fun wrestle(kitty: Kitty, prey: Kitty) {
        begin(kitty, Act.WRESTLE, Random.nextInt(35, 60))
        // The pinned cat lasts 5 ticks longer than the wrestle, so the wrestler's finish decides
        // how it ends.
        begin(prey, Act.PINNED, kitty.ticks + 5)
        kitty.mate = prey
        prey.mate = kitty
        kitty.look = prey.body.method_73189()
        prey.look = kitty.body.method_73189().method_1031(0.0, 0.45, 0.0)
        // The pinned cat turns side-on to its wrestler, 90 degrees off, to match lying flat.
        prey.face = yawTo(prey.body.method_73189(), kitty.body.method_73189()) + 90f
    }

    private fun wrestling(kitty: Kitty) {
        val prey = kitty.mate
        if (prey == null) {
            choose(kitty)
            return
        }
        kitty.look = prey.body.method_73189()
        kitty.face = yawTo(kitty.body.method_73189(), prey.body.method_73189())
        brake(kitty)
        // Scramble: on each beat flip between crouching and standing, sometimes with a hop.
        if (kitty.beat-- <= 0 && kitty.body.method_24828()) {
            kitty.beat = Random.nextInt(5, 11)
            kitty.body.method_18380(if (kitty.body.method_18376() == class_4050.field_18081)
                class_4050.field_18076 else class_4050.field_18081)
            if (Random.nextBoolean()) kitty.lift = HOP
        }
    }

    /** The wrestle ends: one of the two chases the other, or it breaks up. */
    private fun scatter(kitty: Kitty) {
        val prey = kitty.mate
        if (prey == null) {
            choose(kitty)
            return
        }
        when (Random.nextInt(3)) {
            0 -> chase(prey, kitty, rounds = 0)
            1 -> chase(kitty, prey, rounds = 0)
            else -> {
                rest(kitty)
                startle(prey) // the pinned cat flinches off
            }
        }
    }

    private fun swat(kitty: Kitty, partner: Kitty) {
        begin(kitty, Act.SWAT, Random.nextInt(45, 70))
        // The partner's swat lasts 10 ticks longer, so the starter finishes first and bolt still
        // finds the partner in SWAT.
        begin(partner, Act.SWAT, kitty.ticks + 10)
        kitty.mate = partner
        partner.mate = kitty
        partner.beat = 6 // offset so the two flail-hops alternate instead of doubling
    }

    private fun swatting(kitty: Kitty) {
        val partner = kitty.mate
        if (partner == null) {
            choose(kitty)
            return
        }
        val at = partner.body.method_73189()
        kitty.look = at.method_1031(0.0, 0.45, 0.0)
        // The flailing starts only once the cat is within SWAT_REACH. Until then it trots closer.
        if (!drive(kitty, at, TROT, SWAT_REACH, ignore = partner)) return
        kitty.face = yawTo(kitty.body.method_73189(), at)
        // Paw fights are messy dances: tall rearing hops off alternating beats.
        if (kitty.beat-- <= 0 && kitty.body.method_24828()) {
            kitty.beat = Random.nextInt(8, 16)
            kitty.lift = REAR
            kitty.body.method_18380(
                if (Random.nextDouble() < 0.4) class_4050.field_18081 else class_4050.field_18076,
            )
        }
    }

    /** After swatting: one of the two chases the other. */
    private fun bolt(kitty: Kitty) {
        val partner = kitty.mate
        if (partner == null || partner.act != Act.SWAT) {
            choose(kitty)
            return
        }
        if (Random.nextBoolean()) chase(partner, kitty, rounds = 0) else chase(kitty, partner, rounds = 0)
    }

    private fun chase(chaser: Kitty, prey: Kitty, rounds: Int) {
        // The prey gets its first escape spot right away.
        begin(chaser, Act.CHASE, CHASE_TICKS)
        // Both sides start the chase with the same length. Either side drops out once the other is
        // no longer its matching partner.
        begin(prey, Act.FLEE, CHASE_TICKS)
        chaser.mate = prey
        chaser.rounds = rounds
        prey.mate = chaser
        // The escape spot is set after begin, which would otherwise clear it.
        prey.target = escape(prey, dodge = false)
    }

    private fun chasing(kitty: Kitty) {
        val prey = kitty.mate
        if (prey == null || prey.act != Act.FLEE || prey.mate !== kitty) {
            choose(kitty)
            return
        }
        val at = prey.body.method_73189()
        kitty.look = at.method_1031(0.0, 0.45, 0.0)
        // Hold still while the pause lasts, facing the prey.
        if (kitty.pause > 0) {
            kitty.pause--
            kitty.face = yawTo(kitty.body.method_73189(), at)
            brake(kitty)
            return
        }
        // Lead the prey: aim at where it will be a moment from now, not where it is (a gap in the
        // floor between falls back to the plain tail-chase).
        val lead = class_243(
            at.field_1352 + prey.vx * LEAD_TICKS, at.field_1351, at.field_1350 + prey.vz * LEAD_TICKS,
        )
        val from = kitty.body.method_73189()
        // The lead is prey speed times LEAD_TICKS: a prey at FLEE pace (0.25) is aimed at 1.5
        // blocks ahead.
        val aim = if (clear(from, lead)) lead else at
        val close = hypot(at.field_1352 - kitty.body.method_23317(), at.field_1350 - kitty.body.method_23321())
        if (close > TAG_REACH) {
            drive(kitty, aim, RUN, ARRIVE, ignore = prey)
            return
        }
        tagged(kitty, prey)
    }

    /** After a tag: a tag-back, a wrestle, or both rest. */
    private fun tagged(kitty: Kitty, prey: Kitty) {
        val roll = Random.nextDouble()
        when {
            // With rounds left, a roll under 0.60 is a tag-back, 0.60 to 0.75 a wrestle, and the
            // rest ends the game. Once MAX_ROUNDS is reached, any roll under 0.75 becomes a
            // wrestle.
            kitty.rounds < MAX_ROUNDS && roll < TAG_BACK -> {
                chase(prey, kitty, kitty.rounds + 1)
                // The pause is set after chase, because begin inside chase resets it.
                prey.pause = TAG_PAUSE_TICKS // the new chaser waits a moment
                kitty.lift = STARTLE_HOP * 0.7
            }
            roll < TAG_WRESTLE -> wrestle(kitty, prey)
            else -> { // game over: both rest
                rest(kitty)
                rest(prey)
                prey.look = kitty.body.method_73189().method_1031(0.0, 0.45, 0.0)
            }
        }
    }

    private fun fleeing(kitty: Kitty) {
        val chaser = kitty.mate
        if (chaser == null || chaser.act != Act.CHASE || chaser.mate !== kitty) {
            choose(kitty)
            return
        }
        // With the chaser close, sometimes juke sideways.
        val from = kitty.body.method_73189()
        val close = hypot(chaser.body.method_23317() - from.field_1352, chaser.body.method_23321() - from.field_1350)
        if (close < JUKE_RANGE && Random.nextDouble() < JUKE_ODDS) {
            kitty.target = escape(kitty, dodge = true)
            if (kitty.body.method_24828() && Random.nextDouble() < 0.3) kitty.lift = HOP
        }
        kitty.look = kitty.target
        // drive also returns true without a target, so a fleeing cat with no escape spot retries
        // one every tick.
        if (drive(kitty, kitty.target, FLEE, ARRIVE, ignore = chaser)) kitty.target =
            escape(kitty, dodge = true) // reached it: run on
    }

    /** A bolt spot a few blocks away from the chaser; optionally a sideways one. */
    private fun escape(kitty: Kitty, dodge: Boolean): class_243? {
        val play = ground ?: return null
        val area = play.area
        val from = kitty.body.method_73189()
        val mate = kitty.mate
        // Without a mate the away vector is zero, clamped to 1.0E-4, and the outward term becomes
        // 0.
        val chaser = mate?.body?.method_73189() ?: from
        val awayX = from.field_1352 - chaser.field_1352
        val awayZ = from.field_1350 - chaser.field_1350
        val away = hypot(awayX, awayZ).coerceAtLeast(1.0E-4)
        val candidates = area.filter { spot ->
            val hypot = hypot(spot.field_1352 - from.field_1352, spot.field_1350 - from.field_1350)
            // Candidates must be 1.5 to 4.5 blocks away with a walkable straight line.
            hypot in 1.5..4.5 && clear(from, spot)
        }
        // A juke prefers sideways spots, a plain bolt spots straight away from the chaser; both
        // favour distance from the chaser, with some jitter.
        return candidates.maxByOrNull { spot ->
            val dx = spot.field_1352 - from.field_1352
            val dz = spot.field_1350 - from.field_1350
            val reach = hypot(dx, dz)
            // outward is the cosine between the step and the away direction: 1 straight away, 0
            // sideways, -1 toward the chaser. sideways is 1 at a right angle.
            val outward = (dx * awayX + dz * awayZ) / (reach * away)
            val sideways = 1.0 - abs(outward)
            hypot(spot.field_1352 - chaser.field_1352, spot.field_1350 - chaser.field_1350) * 0.4 +
                (if (dodge) sideways * 2.0 else outward) + Random.nextDouble() * 1.2
        }
    }

    /** A burst of quick runs between random spots. */
    private fun zoom(kitty: Kitty) {
        begin(kitty, Act.ZOOM, 200)
        kitty.legs = Random.nextInt(3, 7)
        zoomLeg(kitty)
        // Sometimes a calm cat gives chase.
        others(kitty).firstOrNull { it.act.calm && it.act != Act.LOUNGE }
            ?.takeIf { Random.nextDouble() < 0.35 }
            ?.let { chase(it, kitty, rounds = 4) }
    }

    private fun zoomLeg(kitty: Kitty) {
        // Stall and arrival can call this after the act has changed, and a cat that is no longer
        // zooming must not be re-targeted.
        if (kitty.act != Act.ZOOM) return
        kitty.legs--
        if (kitty.legs < 0) {
            rest(kitty)
            return
        }
        // If no spot lies ZOOM_REACH away, a shorter MIN_WANDER run is tried. A null target counts
        // as arrived on the next drive.
        kitty.target = roam(kitty, ZOOM_REACH) ?: roam(kitty, MIN_WANDER)
        kitty.look = kitty.target
        // Sometimes hop at the turn.
        if (kitty.body.method_24828() && Random.nextDouble() < 0.35) kitty.lift = HOP
    }

    // --- Hunting and spooking ----------------------------------------------------------------

    /** A spot close by for an imaginary bug, slightly scattered. */
    private fun bug(kitty: Kitty): class_243? {
        val from = kitty.body.method_73189()
        val play = ground ?: return null
        val area = play.area
        val near = area.filter {
            val distance = hypot(it.field_1352 - from.field_1352, it.field_1350 - from.field_1350)
            distance in 0.6..BUG_RANGE && clear(from, it)
        }.randomOrNull() ?: return null
        // The jitter of up to 0.3 either way can put the bug just off the spot's block center.
        return near.method_1031(Random.nextDouble(-0.3, 0.3), 0.0, Random.nextDouble(-0.3, 0.3))
    }

    /** Goes after an imaginary bug on the nearby spots. */
    private fun hunt(kitty: Kitty) {
        begin(kitty, Act.HUNT, Random.nextInt(70, 140))
        kitty.target = bug(kitty)
    }

    private fun hunting(kitty: Kitty) {
        // beat starts at 0, so a bug is picked on the first tick and then moves every 6 to 15
        // ticks. If no bug is found, the old one is kept.
        if (kitty.beat-- <= 0) {
            kitty.beat = Random.nextInt(6, 16)
            kitty.target = bug(kitty) ?: kitty.target // the bug moves on
            kitty.pause = Random.nextInt(0, 6) // crouch for a moment first
        }
        val target = kitty.target
        if (target == null) {
            brake(kitty)
            return
        }
        // On beats that are multiples of 7 the gaze lifts 0.9 above the bug spot; otherwise it
        // stays near the floor.
        kitty.look = target.method_1031(0.0, if (kitty.beat % 7 == 0) 0.9 else 0.05, 0.0)
        if (kitty.pause > 0) {
            // Crouch and watch the bug.
            kitty.pause--
            kitty.face = yawTo(kitty.body.method_73189(), target)
            kitty.body.method_18380(class_4050.field_18081)
            brake(kitty)
            return
        }
        kitty.body.method_18380(class_4050.field_18076)
        // Run at the bug, sometimes hopping on arrival.
        if (drive(kitty, target, TROT, 0.4) && kitty.body.method_24828() && Random.nextDouble() < 0.25) {
            kitty.lift = HOP
        }
    }

    /** Something startled the cat: a flinch hop, then a run to another spot. */
    private fun startle(kitty: Kitty) {
        begin(kitty, Act.STARTLE, Random.nextInt(25, 40))
        kitty.lift = STARTLE_HOP
        kitty.face = kitty.bodyYaw + 180f // turn around
        kitty.target = roam(kitty, MIN_WANDER)
    }

    /** The run ends in a sit once the spot is reached. */
    private fun startled(kitty: Kitty) {
        // Hold still through the hop, then run.
        if (kitty.age < 8) {
            brake(kitty)
            return
        }
        if (drive(kitty, kitty.target, RUN, ARRIVE)) sit(kitty)
    }

    // --- Movement ------------------------------------------------------------------------------

    private fun brake(kitty: Kitty) = travel(kitty, 0.0, 0.0, 0.0)

    /** Walks toward `target` on the heightfield; true once arrived or without a target. */
    private fun drive(
        kitty: Kitty,
        target: class_243?,
        pace: Double,
        reach: Double,
        ignore: Kitty? = null,
    ): Boolean {
        val from = kitty.body.method_73189()
        if (target == null) {
            brake(kitty)
            return true
        }
        val dx = target.field_1352 - from.field_1352
        val dz = target.field_1350 - from.field_1350
        val distance = hypot(dx, dz)
        if (distance <= reach) {
            brake(kitty)
            return true
        }
        // Aim: path heading plus soft crowding separation (cats yield, they don't body-block).
        var wantX = dx / distance
        var wantZ = dz / distance
        for (other in cats) {
            if (other === kitty || other === ignore) continue
            val ox = from.field_1352 - other.body.method_23317()
            val oz = from.field_1350 - other.body.method_23321()
            val apart = hypot(ox, oz)
            // Cats at the same point are skipped, since no push direction exists and the division
            // would fail.
            if (apart >= SPACE || apart < 1.0E-4) continue
            // The push grows as cats close in: at 0.5 apart it is (1.0 - 0.5) / 1.0 * 1.6 = 0.8,
            // added to a unit path heading.
            val push = (SPACE - apart) / SPACE * AVOID
            wantX += ox / apart * push
            wantZ += oz / apart * push
        }
        // Take the nearest walkable heading to the wanted one; the heading turns at a limited rate.
        val wanted = passable(from, yawOf(wantX, wantZ)) ?: run {
            brake(kitty) // boxed in: stay put
            return false
        }
        // The heading turns by at most MOVE_TURN per tick toward the walkable direction.
        kitty.moveYaw += class_3532.method_15393(wanted - kitty.moveYaw).coerceIn(-MOVE_TURN, MOVE_TURN)
        val radians = Math.toRadians(kitty.moveYaw.toDouble())
        // Slow down close to the target.
        val slowing = minOf(1.0, distance / (pace * 4.0) + 0.35)
        // (-sin, cos) is the direction for a yaw in the same convention as yawOf.
        travel(kitty, -sin(radians), cos(radians), pace * slowing)
        return false
    }

    /** The first walkable yaw fanning out from the wanted one; null when boxed in. */
    private fun passable(from: class_243, yaw: Float): Float? {
        val play = ground ?: return null
        val floors = play.floors
        // Off the area no floor is known, so any heading is accepted.
        val here = floors[column(from.field_1352, from.field_1350)] ?: return yaw
        // Turns fan out nearest first, up to 115 degrees either side. Headings straight back are
        // never tried.
        for (turn in floatArrayOf(0f, 25f, -25f, 50f, -50f, 80f, -80f, 115f, -115f)) {
            val radians = Math.toRadians((yaw + turn).toDouble())
            val ahead = floors[column(
                from.field_1352 - sin(radians) * PROBE, from.field_1350 + cos(radians) * PROBE,
            )]
            if (ahead != null && abs(ahead - here) <= MAX_STEP) return yaw + turn
        }
        return null
    }

    // --- The Vec3 physics -------------------------------------------------------------------

    /**
     * One tick of steering, momentum, gravity and collision. `free` skips the ledge check
     * (pounces).
     */
    private fun travel(kitty: Kitty, dirX: Double, dirZ: Double, pace: Double, free: Boolean = false) {
        val body = kitty.body
        val grounded = body.method_24828()
        // In the air there is no push and AIR_GRIP keeps most of the momentum, so a pounce or hop
        // carries its launch speed until it lands.
        val grip = if (grounded) GROUND_GRIP else AIR_GRIP
        // The push is scaled by (1 - GROUND_GRIP) so that steady speed settles at the pace itself:
        // v = v * 0.546 + pace * 0.454 has v = pace as its fixed point. With WALK that is 0.127
        // blocks per tick.
        val push = if (grounded) pace * (1.0 - GROUND_GRIP) else 0.0
        kitty.vx = kitty.vx * grip + dirX * push
        kitty.vz = kitty.vz * grip + dirZ * push
        // Don't move toward a column more than a step up or down: stop at the edge instead.
        val from = body.method_73189()
        // Off-area floor ahead counts as unsafe, so cats stop at the edge of the play area as well
        // as at drops.
        if (!free && !safe(from, kitty.vx, kitty.vz)) {
            kitty.vx = 0.0
            kitty.vz = 0.0
        }
        val speed = hypot(kitty.vx, kitty.vz)
        // The climb test uses the position before the move, so a hop only starts when the wall was
        // met while heading toward a floor higher than CLIMB.
        val climb = speed > 1.0E-3 && climbs(from, kitty.vx / speed, kitty.vz / speed)
        val rise = kitty.lift
        body.method_5784(
            class_1313.field_6308,
            class_243(kitty.vx, rise, kitty.vz),
        )
        // On the ground the lift resets to a small downward pull so the next move keeps the body
        // pressed to the floor. In the air it falls by GRAVITY and is damped by DRAG: a pounce's
        // 0.36 becomes (0.36 - 0.08) * 0.98 = 0.2744 on the next tick.
        kitty.lift = if (body.method_24828()) -GRAVITY else (rise - GRAVITY) * DRAG
        // Bumped a ceiling: stop rising.
        if (body.field_5992 && rise > 0.0) kitty.lift = 0.0
        // After a horizontal collision the velocity becomes the distance actually moved, so the
        // blocked axis drops to zero and the free axis keeps going.
        if (body.field_5976) {
            // X and Z collide independently: keep the free axis's motion instead of zeroing both.
            kitty.vx = body.method_23317() - from.field_1352
            kitty.vz = body.method_23321() - from.field_1350
            if (climb && body.method_24828()) kitty.lift = JUMP
        }
    }

    /** Whether the floor a little ahead in the direction of motion is within a step. */
    private fun safe(from: class_243, vx: Double, vz: Double): Boolean {
        val play = ground ?: return true
        val floors = play.floors
        val here = floors[column(from.field_1352, from.field_1350)] ?: return true
        val speed = hypot(vx, vz)
        if (speed < 1.0E-4) return true
        // The check looks one tick's travel plus 0.3 ahead, so the stop comes before the body
        // reaches the edge column.
        val reach = speed + 0.3
        val ahead = floors[column(from.field_1352 + vx / speed * reach, from.field_1350 + vz / speed * reach)]
            ?: return false
        return abs(ahead - here) <= MAX_STEP
    }

    private fun climbs(from: class_243, dirX: Double, dirZ: Double): Boolean {
        val play = ground ?: return false
        val ahead = play.floors[column(from.field_1352 + dirX * PROBE, from.field_1350 + dirZ * PROBE)]
            ?: return false
        // This compares against the feet height, not the current column's floor, and only a rise
        // above CLIMB counts.
        return ahead - from.field_1351 > CLIMB
    }

    /** Whether the floor along the straight line between spots never jumps by more than a step. */
    private fun clear(from: class_243, to: class_243): Boolean {
        val play = ground ?: return false
        val floors = play.floors
        val distance = hypot(to.field_1352 - from.field_1352, to.field_1350 - from.field_1350)
        // A start off the area uses the feet height as the first floor.
        var last = floors[column(from.field_1352, from.field_1350)] ?: from.field_1351
        var travelled = 0.0
        // Samples are PATH_STEP apart starting at the origin, and every sampled column must be in
        // the area.
        while (travelled <= distance) {
            val share = if (distance > 0) travelled / distance else 1.0
            val height = floors[column(
                from.field_1352 + (to.field_1352 - from.field_1352) * share,
                from.field_1350 + (to.field_1350 - from.field_1350) * share,
            )] ?: return false
            if (abs(height - last) > MAX_STEP) return false
            last = height
            travelled += PATH_STEP
        }
        return true
    }

    // --- Orientation ---------------------------------------------------------------------------

    private fun orient(kitty: Kitty) {
        val body = kitty.body
        val dx = body.method_23317() - body.field_6014
        val dz = body.method_23321() - body.field_5969
        val moving = hypot(dx, dz) > MOVING
        val face = kitty.face
        if (kitty.act == Act.WIGGLE) {
            // Wiggle: sway the body a few degrees around the facing.
            kitty.bodyYaw = (face ?: kitty.bodyYaw) + (sin(kitty.age * 1.7) * 7.0).toFloat()
        }
        else if (moving && kitty.act != Act.POUNCE) {
            // While moving, the body closes BODY_SHARE of its heading error each tick, so turns
            // look smooth rather than snapping.
            kitty.bodyYaw += class_3532.method_15393(yawOf(dx, dz) - kitty.bodyYaw) * BODY_SHARE
        } else if (face != null) {
            // Standing still, the body turns toward a set facing by at most 16 degrees per tick.
            kitty.bodyYaw += class_3532.method_15393(face - kitty.bodyYaw).coerceIn(-16f, 16f)
        }
        // While still, the travel heading follows the body, so the next drive starts turning from
        // where the cat faces.
        if (!moving) kitty.moveYaw = kitty.bodyYaw
        val eye = body.method_73189().method_1031(0.0, EYE, 0.0)
        val look = kitty.look
        var headGoal = if (look != null) yawTo(eye, look) else kitty.bodyYaw
        var pitchGoal = if (look != null) pitchTo(eye, look) else 0f
        // Groom: the head drops to the belly and weaves side to side (the lick).
        if (kitty.act == Act.GROOM) {
            headGoal = kitty.bodyYaw + (sin(kitty.age * 0.35) * 25.0).toFloat()
            pitchGoal = 38f + (sin(kitty.age * 0.9) * 6.0).toFloat()
        }
        kitty.headYaw += class_3532.method_15393(headGoal - kitty.headYaw).coerceIn(-HEAD_TURN, HEAD_TURN)
        val swing = class_3532.method_15393(kitty.headYaw - kitty.bodyYaw)
        // Beyond HEAD_RANGE a moving cat's head stops at the limit, while a standing cat's body
        // turns by the excess.
        if (abs(swing) > HEAD_RANGE) {
            if (moving) {
                // Moving: the head stops at its limit; standing: the body follows the head.
                kitty.headYaw = kitty.bodyYaw + swing.coerceIn(-HEAD_RANGE, HEAD_RANGE)
            } else {
                kitty.bodyYaw += (abs(swing) - HEAD_RANGE) * sign(swing)
            }
        }
        // The goal is clamped to MAX_PITCH and approached at most PITCH_TURN per tick. Grooming's
        // 32 to 44 is held to 40.
        kitty.pitch += (pitchGoal.coerceIn(-MAX_PITCH, MAX_PITCH) - kitty.pitch).coerceIn(-PITCH_TURN, PITCH_TURN)
    }

    private fun apply(kitty: Kitty) {
        val body = kitty.body
        body.method_36456(kitty.bodyYaw)
        body.field_6283 = kitty.bodyYaw
        body.field_6241 = kitty.headYaw
        body.method_36457(kitty.pitch)
    }

    /** Minecraft yaw for a direction vector (south = 0, west = 90). */
    private fun yawOf(x: Double, z: Double): Float =
        Math.toDegrees(atan2(-x, z)).toFloat()

    private fun yawTo(from: class_243, to: class_243): Float =
        yawOf(to.field_1352 - from.field_1352, to.field_1350 - from.field_1350)

    private fun pitchTo(from: class_243, to: class_243): Float {
        val dy = to.field_1351 - from.field_1351
        val horizontal = hypot(to.field_1352 - from.field_1352, to.field_1350 - from.field_1350)
        // The sign is flipped so that targets above the eye give a negative pitch and targets
        // below a positive one.
        return (-Math.toDegrees(atan2(dy, horizontal))).toFloat()
    }
}
