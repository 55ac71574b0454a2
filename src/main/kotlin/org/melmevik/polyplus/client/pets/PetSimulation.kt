/*
 * Advances every companion body through fixed 0.05-second ticks. advance first respawns a body
 * that is new, has changed level, went unseen or got stranded, then replays up to
 * MAX_CATCH_UP_TICKS ticks. Each tick saves the previous pose and lets PetBrain fill the shared
 * steer. It then walks, flies, rides the owner or holds a stage pose, and ends with recall, head
 * and body turning, limb animation, pitch and mood. gather must run first each frame, so that
 * crowd indices and the two neighbour grids match the list being advanced; stepPaths spends the
 * path queues' budgets apart from movement. The scratch state here (steer, waypoint, spot, move,
 * direct, closeRange, separation) is shared by all bodies, so bodies must be advanced one at a
 * time on one thread.
 */
package org.melmevik.polyplus.client.pets

import net.minecraft.class_638
import org.melmevik.polyplus.client.cosmetics.render.WearerJumps
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Moves every loaded companion in fixed world ticks, playing forward however many ticks have
 * elapsed since the last frame.
 */
@Suppress("ConstPropertyName")
object PetSimulation {

    /**
     * Length of one simulated tick, so 20 ticks make a second; every per-tick constant below
     * assumes this rate.
     */
    const val TICK_SECONDS = 0.05
    /**
     * Height difference above which a climbing target's remaining distance counts the rise as well
     * as the flat distance.
     */
    const val CLIMB_SLACK = 0.5
    const val APPEAR_SECONDS = 0.3
    const val APPEAR_FROM = 0.3f

    /**
     * Most ticks replayed in one advance; after a longer gap the backlog is dropped and only one
     * tick runs.
     */
    private const val MAX_CATCH_UP_TICKS = 5
    /**
     * Added before flooring, so a time that lands a hair under a whole tick count from rounding
     * still counts that tick.
     */
    private const val TICK_EPSILON = 1e-6
    /**
     * Seconds a body may go unseen, or sit over unloaded terrain, before advance respawns it.
     */
    private const val ABSENT_RESPAWN_SECONDS = 1.0
    /**
     * Blocks behind the owner's body yaw where spawn first places a companion.
     */
    private const val SPAWN_BEHIND = 1.5
    /**
     * Per-tick fall acceleration, applied with DRAG as vy = max((vy - 0.08) * 0.98, TERMINAL), so
     * from rest vy is -0.0784 after one tick.
     */
    private const val GRAVITY = 0.08
    private const val DRAG = 0.98
    /**
     * In water vy becomes min(vy * 0.8 + 0.04, GRAVITY): from rest it goes 0.04, 0.072, then is
     * held at 0.08 per tick.
     */
    private const val WATER_RISE = 0.04
    private const val WATER_DRAG = 0.8
    /**
     * Factor on walking acceleration while the body is in water.
     */
    private const val WATER_SPEED = 0.5
    private const val TERMINAL = -3.92
    /**
     * Height a walker steps up without jumping; a path node higher than this above the feet makes
     * a grounded walker jump.
     */
    private const val STEP_HEIGHT = 0.6
    /**
     * Upward speed of a jump or hop; walk also compares vy to it to keep a fresh jump when zeroing
     * a cut-short vertical move.
     */
    private const val JUMP_VELOCITY = 0.42
    /**
     * Horizontal reach to a higher waypoint within which a grounded walker jumps.
     */
    private const val JUMP_REACH = 1.3
    /**
     * Least horizontal speed a jump carries along its direction.
     */
    private const val JUMP_CARRY = 0.15
    /**
     * Horizontal velocity kept per grounded tick. Walking adds speed * (1 - 0.546), so velocity
     * settles at 0.546 * speed and each move covers exactly the requested speed.
     */
    private const val GROUND_FRICTION = 0.546
    private const val AIR_FRICTION = 0.91
    /**
     * Fixed acceleration while airborne and dry, used instead of the ground formula.
     */
    private const val AIR_ACCEL = 0.006
    /**
     * Largest change per tick in a flyer's horizontal velocity, as a vector, and separately in its
     * vertical velocity.
     */
    private const val FLY_ACCEL = 0.06
    /**
     * A flyer asks for remaining * 0.3, at least 0.01 and at most steer.speed; one block out gives
     * 0.3 before the cap.
     */
    private const val ARRIVE_GAIN = 0.3
    /**
     * A walker asks for (remaining - stopRadius) * 0.5, at least MIN_SPEED; 0.2 blocks past the
     * radius gives 0.1.
     */
    private const val ARRIVE_SHARE = 0.5
    private const val MIN_SPEED = 0.02
    private const val REST_SPEED = 0.003
    /**
     * Most degrees a walker's body turns per tick toward its heading.
     */
    private const val MAX_TURN = 90f
    /**
     * Most degrees a flyer turns per tick; the turn is also eased by TURN_EASE.
     */
    private const val FLY_TURN = 14f
    private const val TURN_EASE = 0.35f
    private const val FACE_TURN = 10f
    private const val HEAD_TURN = 10f
    /**
     * Head pitch moves at most 40 degrees a tick and is clamped to plus or minus 40.
     */
    private const val HEAD_PITCH_TURN = 40f
    private const val HEAD_YAW_LIMIT = 75f
    private const val HEAD_PITCH_LIMIT = 40f
    /**
     * Most degrees a still body may lag behind its head before it is dragged along.
     */
    private const val BODY_FOLLOWS_HEAD = 50f
    /**
     * A still head that drifts more than 15 degrees from its stable yaw restarts the count; after
     * 10 settled ticks the allowed lag shrinks to zero over the next 10.
     */
    private const val HEAD_STABLE_ANGLE = 15f
    private const val HEAD_STABLE_TICKS = 10
    private const val FACE_FORWARD_TICKS = 10f
    /**
     * Squared horizontal move, that is 0.0005 blocks, below which the body counts as still.
     */
    private const val STILL_SQR = 2.5e-7
    /**
     * limb eases 40% of the way toward stride * 4 capped at 1; a 0.1-block stride targets 0.4.
     */
    private const val LIMB_SCALE = 4f
    private const val LIMB_EASE = 0.4f
    /**
     * gait turns on once limb passes 0.25 and turns off only when limb falls to 0.12 or less.
     */
    private const val GAIT_ON = 0.25f
    private const val GAIT_OFF = 0.12f
    /**
     * Unscaled body box: half width is 0.25 * scale and height 0.6 * scale.
     */
    private const val BODY_WIDTH = 0.5
    private const val BODY_HEIGHT = 0.6
    /**
     * Height above the owner's feet where flyers spawn and where snap first tries to put them.
     */
    private const val FLY_HEIGHT = 1.4
    private const val PITCH_EASE = 0.2f
    /**
     * Flight pitch is clamped to plus or minus 35 degrees and eased 20% a tick.
     */
    private const val MAX_PITCH_DEGREES = 35.0
    private const val PITCH_FLOOR = 0.15
    /**
     * Horizontal radius for skipping a path node; navigate compares the squared distance with
     * 0.2025, its square.
     */
    private const val WAYPOINT_REACH = 0.45
    /**
     * Within this flat distance, and a small height gap, navigate heads straight for the target
     * instead of pathing.
     */
    private const val DIRECT_BLOCKS = 2.0
    /**
     * Height difference under which a walker's gap and the close-range test ignore height.
     */
    private const val CLIMB_GAP = 1.0
    /**
     * A steer target that moved more than this from the path's goal, 2.25 squared in navigate,
     * makes the path stale.
     */
    private const val REPATH_BLOCKS = 1.5
    /**
     * Least wait between new full searches; cheap searches wait FAR_REPATH_SECONDS.
     */
    private const val REPATH_SECONDS = 1.0
    /**
     * Search budgets per pet and per tick; the two queues below are built with the same numbers.
     */
    private const val PATH_STEPS_PER_PET = 32
    private const val PATH_STEPS_PER_TICK = 64
    private const val FAR_PATH_STEPS_PER_PET = 8
    private const val FAR_PATH_STEPS_PER_TICK = 32
    private const val FAR_REPATH_SECONDS = 2.0
    /**
     * Key handed to the stall watcher in place of a path index while heading straight at the
     * target.
     */
    private const val DIRECT_STALL = -2
    /**
     * Owner box used for separation: 0.3 half width and 1.8 tall.
     */
    private const val OWNER_HALF_WIDTH = 0.3
    private const val OWNER_HEIGHT = 1.8
    /**
     * Grid cell size in blocks for both neighbour grids.
     */
    private const val GRID_CELL = 2.0
    /**
     * Offsets smaller than this on both axes count as exact overlap and get a seeded push
     * direction.
     */
    private const val SEPARATION_MIN = 0.01
    private const val SEPARATION_PUSH = 0.05
    /**
     * Cap on the summed separation push per tick.
     */
    private const val SEPARATION_LIMIT = 0.12
    /**
     * Ring radii tried around the owner and, for walkers, the depths below the owner's feet
     * searched for ground; the shallow depth is tried over every ring and direction first.
     */
    private val SNAP_RINGS = doubleArrayOf(1.6, 2.6)
    private val SNAP_DROPS = doubleArrayOf(1.0, 3.0)
    /**
     * Directions tried per ring, spaced 45 degrees apart.
     */
    private const val SNAP_TRIES = 8
    /**
     * Share of the remaining gap to the stage point closed per tick; 75% remains after one tick,
     * about 24% after five.
     */
    private const val STAGE_PULL = 0.25
    /**
     * Extra whole blocks tried above FLY_HEIGHT for a flyer, giving heights 1.4, 2.4 and 3.4 above
     * the owner.
     */
    private const val SNAP_LIFTS = 2
    /**
     * After a failed snap, recall waits this long before trying again.
     */
    private const val SNAP_RETRY_SECONDS = 1.0
    /**
     * Flyers aim this much above each path node and count a node reached within 0.5 vertically.
     */
    private const val FLY_WAYPOINT_LIFT = 0.1
    private const val FLY_WAYPOINT_REACH = 0.5
    /**
     * footing samples every 0.5 blocks up to 2.5 blocks ahead; footingClear reuses its answer for
     * 4 ticks.
     */
    private const val FOOTING_AHEAD = 2.5
    private const val FOOTING_STEP = 0.5
    private const val FOOTING_RECHECK_TICKS = 4
    /**
     * A landing flyer within this height and 0.3 blocks flat of its target counts as grounded.
     */
    private const val LAND_SNAP = 0.12
    private const val MOOD_HALF_LIFE_TICKS = 600.0
    /**
     * Combat lowers mood 0.004 a tick down to -1; a long-idle owner lowers it 0.001 a tick down to
     * -0.5; sleep raises it 0.002 a tick up to 0.2.
     */
    private const val MOOD_COMBAT_PER_TICK = 0.004f
    private const val MOOD_BORED_PER_TICK = 0.001f
    private const val MOOD_BORED_FLOOR = -0.5f
    private const val MOOD_BORED_SECONDS = 60.0
    private const val MOOD_SLEEP_FLOOR = 0.2f
    private const val MOOD_SLEEP_PER_TICK = 0.002f
    /**
     * A settled body is far beyond max(12, leash * 4) blocks; a leash of 5 gives 20.
     */
    private const val RECALL_FAR_BLOCKS = 12.0
    private const val RECALL_FAR_LEASHES = 4.0
    private const val RECALL_FAR_SECONDS = 1.0
    /**
     * Seconds each recall condition must hold without a break before the body is snapped back.
     */
    private const val RECALL_EMBEDDED_SECONDS = 1.0
    private const val RECALL_BELOW_BLOCKS = 5.0
    private const val RECALL_BELOW_SECONDS = 1.0
    /**
     * Stuck applies beyond twice the leash and needs a gain of at least 1 block to reset its
     * clock.
     */
    private const val RECALL_STUCK_LEASHES = 2.0
    private const val RECALL_STUCK_BLOCKS = 1.0
    private const val RECALL_STUCK_SECONDS = 1.5
    /**
     * Owner speed below which the owner counts as waiting for a stuck check.
     */
    private const val RECALL_STUCK_OWNER_SPEED = 0.1
    /**
     * lineClear's answer is reused for 0.5 seconds, or for 2 seconds after a straight flight
     * stalls.
     */
    private const val LINE_CHECK_SECONDS = 0.5
    private const val LINE_BLOCKED_SECONDS = 2.0
    /**
     * A walker more than 4 blocks below the level's bottom counts as fallen into the void.
     */
    private const val VOID_MARGIN = 4.0
    /**
     * The embedded test uses a box shrunk to 80% and raised by 10% of the height, so grazing a
     * wall or floor does not count.
     */
    private const val EMBED_INSET = 0.8
    private const val EMBED_LIFT = 0.1

    /** Per-tick mood multiplier that halves the mood every [MOOD_HALF_LIFE_TICKS] ticks. */
    private val MOOD_DECAY = 0.5.pow(1.0 / MOOD_HALF_LIFE_TICKS).toFloat()

    /** Scratch result of [PetCollision.move]. */
    private val move = PetCollision.Move()

    /**
     * Filled by PetBrain.think for the body being ticked and read by walk, fly, navigate, watch,
     * head and turnBody within the same tick; staged ticks reset it.
     */
    private val steer = PetSteer()

    /** Where the body is aiming this tick: the next path node or the steer target. */
    private val waypoint = DoubleArray(3)

    /** Result of [findSpot]. */
    private val spot = DoubleArray(3)

    /**
     * Set by navigate on each moving tick: true while aiming at the steer target, false while
     * following a path node; walk and watch read it afterwards.
     */
    private var direct = true
    /**
     * True when the target is close enough to head straight and the steer asked for pathing; a
     * stall then triggers a detour.
     */
    private var closeRange = false

    /** Two path queues, one for full searches and one for cheap ones. */
    private val nearPaths = PetPathQueue(64, 32)
    /**
     * Queue for cheap searches, used by bodies advanced without full detail that are not
     * approaching a directive.
     */
    private val farPaths = PetPathQueue(32, 8)
    /**
     * Each stepper maps a crowd index back to its pet; stepPath refuses a body whose search
     * belongs to the other queue.
     */
    private val nearStepper = PetPathQueue.Stepper { index, turn -> stepPath(index, false, turn) }
    private val farStepper = PetPathQueue.Stepper { index, turn -> stepPath(index, true, turn) }

    /** Rebuilt every [gather]. */
    private val bodies = PetGrid(GRID_CELL)
    /**
     * Owner positions stored under their pet's crowd index, so a lookup yields pets whose
     * ownerState is read.
     */
    private val owners = PetGrid(GRID_CELL)

    /**
     * Scratch result of grid lookups, reused by both loops in separate.
     */
    private val nearby = PetGrid.IntBag()

    /** What [gather] last found. */
    private var crowd: List<PetManager.Pet> = emptyList()

    /** Largest half width among gathered bodies, so neighbour queries reach every possible overlap. */
    private var widest = 0.0
    /**
     * Output of separate as an x and z push, read right after by walk or fly.
     */
    private val separation = DoubleArray(2)

    /**
     * A scale of 2 gives a half width of 0.5.
     */
    fun halfWidth(asset: PetAsset) = BODY_WIDTH * asset.scale / 2.0

    fun height(asset: PetAsset) = BODY_HEIGHT * asset.scale

    /**
     * Registers the crowd so that each pet step can be corrected against its neighbours.
     */
    fun gather(pets: List<PetManager.Pet>) {
        // The indices set here are what advance, stepPaths and separate look up, so gather must
        // run before them with the same list.
        crowd = pets
        bodies.clear()
        owners.clear()
        widest = 0.0
        var i = 0
        val size = pets.size
        while (i < size) {
            val pet = pets[i]
            // Set even for absent pets, so every index maps back to exactly one pet.
            pet.crowdIndex = i
            if (pet.present) {
                owners.add(i, pet.ownerState.x, pet.ownerState.z)
                val asset = pet.asset
                // Shoulder riders sit on their owner and take no part in body separation.
                if (asset != null && asset.archetype != PetArchetype.Shoulder) {
                    bodies.add(i, pet.body.x, pet.body.z)
                    // Kept so a lookup radius of own half width plus widest reaches every body
                    // that could overlap.
                    widest = max(widest, halfWidth(asset))
                }
            }
            i++
        }
    }

    /**
     * Carries a companion forward to [now], one whole tick at a time.
     */
    fun advance(pet: PetManager.Pet, asset: PetAsset, owner: PetOwner, level: class_638,
                now: Double, full: Boolean, pets: List<PetManager.Pet>) {
        val body = pet.body
        // Index of the last whole tick at or before now; at now = 1.23 this is floor(24.6) = 24.
        val current = floor(now / TICK_SECONDS + TICK_EPSILON).toLong()

        // The level is held weakly; a cleared reference reads as null and so counts as a level
        // change.
        val previousLevel = body.level?.get()
        // Only checked while still in the same level.
        val stranded = previousLevel == level && stranded(body, asset, owner, level, now)

        // A respawn happens on first use, on a level change, after more than a second unseen, or
        // when stranded over unloaded terrain.
        if (!body.spawned || previousLevel != level || now - body.lastSeen > ABSENT_RESPAWN_SECONDS || stranded) {
            // Read before spawn sets spawned, so only a respawn, not the first spawn, is reported
            // to WearerJumps.
            val respawned = body.spawned
            spawn(body, asset, owner, level, previousLevel, now, current)
            if (respawned) WearerJumps.broke(pet)
            val stage = pet.stage
            // An active stage overrides the spawn point for every archetype but Shoulder.
            if (stage.active && asset.archetype != PetArchetype.Shoulder) {
                body.place(stage.x, stage.y, stage.z, stage.yaw)
            }
        }
        // Stamped every frame, so the next frame's absence check measures from here.
        body.lastSeen = now

        // A long frame must not replay too many ticks at once.
        if (current - body.tickIndex > MAX_CATCH_UP_TICKS) body.tickIndex = current - 1
        // Each tick runs at its own time, tickIndex * 0.05, not at now, so ticks replayed in one
        // frame see consecutive times.
        while (body.tickIndex < current) {
            body.tickIndex += 1
            body.lastTick = body.tickIndex * TICK_SECONDS
            tick(pet, asset, owner, level, body.lastTick, full, pets)
        }

        val index = pet.crowdIndex
        // Updates the grid so pets advanced later this frame separate against the new spot; the
        // identity check skips a pet that was not in the last gather.
        if (index in crowd.indices && crowd[index] === pet) bodies.move(index, body.x, body.z)
    }

    /**
     * Spends this tick's path search budget on every body that is searching.
     */
    fun stepPaths(now: Double) {
        // Uses the same tick rounding as advance so both agree on the current tick.
        val tick = floor(now / TICK_SECONDS + TICK_EPSILON).toLong()
        // Both queues visit the whole crowd; each stepper returns false for bodies whose search
        // belongs to the other queue.
        nearPaths.serve(tick, crowd.size, nearStepper)
        farPaths.serve(tick, crowd.size, farStepper)
    }

    /**
     * Steps one body's path search and reports how much it did.
     */
    private fun stepPath(index: Int, cheap: Boolean, turn: PetPathQueue.Turn): Boolean {
        val pet = crowd[index]
        // An absent pet or one not searching in this queue's mode reports no work.
        if (!pet.present) return false
        val body = pet.body
        val mind = body.mind
        val path = mind.path
        if (path.state != PetPath.State.Searching || mind.pathCheap != cheap) return false
        // The path spends at most the turn's budget and headroom and reports what it used; its
        // running work total goes back to the queue.
        turn.taken = path.step(turn.budget, turn.headroom)
        turn.work = path.work
        return true
    }

    /**
     * Whether a pet has been in unloaded terrain long enough to be respawned.
     */
    internal fun strandedFor(body: PetBody, lost: Boolean, now: Double): Boolean {
        // unloadedSince holds when the body was first found lost and is NaN otherwise, so any tick
        // that is not lost restarts the clock.
        if (!lost) {
            body.unloadedSince = Double.NaN
            return false
        }
        if (body.unloadedSince.isNaN()) body.unloadedSince = now
        // First lost at 10.0, this turns true at 11.0 or later.
        return now - body.unloadedSince >= ABSENT_RESPAWN_SECONDS
    }

    private fun stranded(body: PetBody, asset: PetAsset, owner: PetOwner,
                         level: class_638, now: Double): Boolean {
        // Shoulder riders and unspawned bodies are never stranded, and their clock is cleared.
        if (!body.spawned || asset.archetype == PetArchetype.Shoulder) {
            body.unloadedSince = Double.NaN
            return false
        }
        // Lost only when the body's column is unloaded while the owner's is loaded; both being
        // unloaded does not count.
        val lost = !PetCollision.loaded(level, body.x, owner.y, body.z)
                && PetCollision.loaded(level, owner.x, owner.y, owner.z)
        return strandedFor(body, lost, now)
    }

    /** Normalises an angle to [-180, 180). */
    fun wrapDegrees(degrees: Float): Float {
        // Kotlin's % keeps the dividend's sign: -190 stays -190 and becomes 170; 540 becomes 180
        // and then -180.
        var wrapped = degrees % 360f
        if (wrapped >= 180f) wrapped -= 360f
        if (wrapped < -180f) wrapped += 360f
        return wrapped
    }

    /** Distance to a target; a walker ignores height differences under a block. */
    fun gap(dx: Double, dy: Double, dz: Double, walking: Boolean): Double =
        if (walking && abs(dy) < CLIMB_GAP) sqrt(dx * dx + dz * dz) else sqrt(dx * dx + dy * dy + dz * dz)

    /** The yaw facing along (dx, dz), or null when the offset is too small to have a direction. */
    fun headingOf(dx: Double, dz: Double): Float? {
        // Yaw 0 faces +z and positive yaw turns toward -x: (0, 1) gives 0 and (1, 0) gives -90.
        if (dx * dx + dz * dz < 1e-8) return null
        return Math.toDegrees(atan2(-dx, dz)).toFloat()
    }

    private fun spawn(body: PetBody, asset: PetAsset, owner: PetOwner, level: class_638,
                      previousLevel: class_638?, now: Double, current: Long) {
        // Resets every per-life field so nothing from before a respawn carries over.
        body.level = WeakReference(level)
        body.spawned = true
        // Starting at the current tick means the frame that spawns the body replays no tick.
        body.tickIndex = current
        body.lastTick = current * TICK_SECONDS
        body.ticks = 0
        body.unloadedSince = Double.NaN
        body.footingAt = Int.MIN_VALUE
        body.mood = 0f

        body.arrived = false
        body.mind.forget()

        body.mind.wasHurt = owner.flag(7)

        // A level change clears the owner's combat timer.
        if (previousLevel != null && previousLevel != level) owner.combatUntil = Double.NEGATIVE_INFINITY

        // Behind the owner.
        val yaw = Math.toRadians(owner.bodyYaw.toDouble())
        // Behind is (+sin, -cos) of the yaw, the opposite of the walking direction (-sin, cos); at
        // yaw 0 the pet starts 1.5 blocks toward -z.
        val x = owner.x + sin(yaw) * SPAWN_BEHIND
        val z = owner.z - cos(yaw) * SPAWN_BEHIND
        val y = owner.y + (if (asset.archetype == PetArchetype.Flying) FLY_HEIGHT else 0.0)
        body.place(x, y, z, owner.bodyYaw)
        // If the spot behind is blocked or has no ground, findSpot's ring search is tried, and
        // failing that the owner's own position.
        if (asset.archetype != PetArchetype.Shoulder && !fits(asset, level, x, y, z)) {
            if (findSpot(asset, owner, level)) body.place(spot[0], spot[1], spot[2], owner.bodyYaw)
            else body.place(owner.x, owner.y, owner.z, owner.bodyYaw)
        }
        // A shoulder rider always starts exactly at its owner, whatever was placed above.
        if (asset.archetype == PetArchetype.Shoulder) body.place(owner.x, owner.y, owner.z, owner.bodyYaw)
        // Only flyers start airborne.
        body.onGround = asset.archetype != PetArchetype.Flying
        // Set now so code that reads distance before the first tick sees a real value.
        body.distance = distance(body, owner).toFloat()
    }

    /**
     * Moves one companion by one whole world tick.
     */
    private fun tick(pet: PetManager.Pet, asset: PetAsset, owner: PetOwner, level: class_638,
                     now: Double, full: Boolean, pets: List<PetManager.Pet>) {
        val body = pet.body
        // The previous pose is saved first so the stride, turnBody and pitch can compare against
        // it.
        body.prevX = body.x
        body.prevY = body.y
        body.prevZ = body.z
        body.prevYaw = body.yaw
        body.prevPitch = body.pitch
        body.prevHeadYaw = body.headYaw
        body.prevHeadPitch = body.headPitch
        body.ticks++

        body.distance = distance(body, owner).toFloat()

        val stage = pet.stage
        val staged = stage.active && asset.archetype != PetArchetype.Shoulder

        // PetBrain.think fills steer for this body; a staged body skips it and gets a reset steer
        // below.
        if (!staged) PetBrain.think(pet, asset, owner, level, now, PetCollision.time(level), full, pets, steer)

        val mind = body.mind

        if (staged) {
            steer.reset()
            mind.goal = PetGoal.Rest
            mind.snapNow = false
            hold(body, stage, asset.archetype == PetArchetype.Flying)
        } else if (mind.snapNow) {
            mind.snapNow = false
            if (snap(body, asset, owner, level, now)) {
                WearerJumps.broke(pet)
            }
        } else when (asset.archetype) {
            // A shoulder rider copies the owner's position and body yaw every tick and never moves
            // on its own.
            PetArchetype.Shoulder -> {
                body.x = owner.x
                body.y = owner.y
                body.z = owner.z
                body.yaw = owner.bodyYaw
                body.onGround = true
                // Water is tested at the rider's top, owner.y plus its own height.
                body.inWater = PetCollision.inWater(level, owner.x, owner.y + height(asset), owner.z)
            }

            PetArchetype.Walking -> walk(pet, asset, owner, level, now, full)
            PetArchetype.Flying -> fly(pet, asset, owner, level, now, full)
        }

        // Skipped until snapRetryAt after a failed snap, so the ring search does not rerun every
        // tick.
        if (!staged && asset.archetype != PetArchetype.Shoulder && now >= mind.snapRetryAt) recall(pet, asset, owner, level, now)

        if (staged) {
            // On stage the body and head turn toward the stage yaw and the head levels out.
            body.yaw = turn(body.yaw, stage.yaw, FACE_TURN)
            body.headYaw = turn(body.headYaw, stage.yaw, HEAD_TURN)
            body.headPitch = approach(body.headPitch, 0f, HEAD_PITCH_TURN)
        } else {
            head(body)
            if (asset.archetype != PetArchetype.Shoulder) turnBody(body)
        }
        // Wrapped after all turns so angles stay within [-180, 180) between ticks.
        body.yaw = wrapDegrees(body.yaw)
        body.headYaw = wrapDegrees(body.headYaw)
        body.stableHeadYaw = wrapDegrees(body.stableHeadYaw)

        // Limb animation follows the distance actually moved this tick.
        val dx = body.x - body.prevX
        val dy = body.y - body.prevY
        val dz = body.z - body.prevZ
        // Flyers count vertical travel in their stride and walkers do not; a 0.1-block stride
        // gives speed 2 blocks per second.
        val stride = if (asset.archetype == PetArchetype.Flying) sqrt(dx * dx + dy * dy + dz * dz)
        else sqrt(dx * dx + dz * dz)
        body.speed = (stride / TICK_SECONDS).toFloat()
        body.limb += (min(stride.toFloat() * LIMB_SCALE, 1f) - body.limb) * LIMB_EASE
        // Hysteresis between the two gait thresholds.
        body.gait = body.limb > if (body.gait) GAIT_OFF else GAIT_ON

        // Measured again after the move for anything reading distance before the next tick.
        body.distance = distance(body, owner).toFloat()

        if (asset.archetype == PetArchetype.Flying) {
            val horizontal = sqrt(dx * dx + dz * dz)
            // A grounded flyer levels out; climbing 0.2 with no horizontal move gives atan2(-0.2,
            // 0.15), about -53 degrees, clamped to -35.
            val wanted = if (body.onGround) 0f
            // The horizontal floor keeps a nearly vertical move from pitching all the way.
            else Math.toDegrees(atan2(-dy, horizontal + PITCH_FLOOR)).coerceIn(-MAX_PITCH_DEGREES, MAX_PITCH_DEGREES).toFloat()
            body.pitch += (wanted - body.pitch) * PITCH_EASE
        } else body.pitch = 0f

        // Mode and action are derived after movement so they describe where the body ended up.
        body.mode = PetBrain.mode(pet, asset, owner)
        body.action = PetBrain.action(pet)
        // Owner flag 13 is what mood treats as sleeping.
        mood(body, owner, owner.flag(13), now)
    }

    private fun walk(pet: PetManager.Pet, asset: PetAsset, owner: PetOwner, level: class_638,
                     now: Double, full: Boolean) {
        val body = pet.body
        val halfWidth = halfWidth(asset)
        val height = height(asset)
        // Acceleration and walking direction stay zero unless the body is steering toward a
        // target.
        var ax = 0.0
        var az = 0.0
        var dirX = 0.0
        var dirZ = 0.0
        var jump = false
        var wanting = false

        if (steer.moving) {
            // Sets waypoint and direct for this tick.
            navigate(body, asset, level, now, full, false)
            val dx = waypoint[0] - body.x
            val dz = waypoint[2] - body.z
            val length = sqrt(dx * dx + dz * dz)
            val rise = steer.y - body.y
            // Distance left to the steer target: a climbing target counts a rise over 0.5,
            // straight approach is flat, and path following ignores height under one block.
            val remaining = when {
                steer.climb && abs(rise) > CLIMB_SLACK -> {
                    val flat = horizontalTo(body, steer.x, steer.z)
                    sqrt(flat * flat + rise * rise)
                }

                direct -> horizontalTo(body, steer.x, steer.z)

                else -> gap(steer.x - body.x, rise, steer.z - body.z, true)
            }
            // The length guard keeps a zero heading from being used; remaining stops the walk once
            // inside stopRadius.
            wanting = remaining > steer.stopRadius && length > 1e-4
            // Heading straight at the target only walks on when the ground ahead holds.
            if (wanting && (!direct || footingClear(body, asset, level))) {
                body.yaw = turn(body.yaw, headingOf(dx, dz) ?: body.yaw, MAX_TURN)
                // Slows down as it nears the stop radius.
                val speed = min(steer.speed, max(MIN_SPEED, (remaining - steer.stopRadius) * ARRIVE_SHARE))
                // On ground or in water the acceleration is speed * 0.454, so the settled step
                // equals speed (see GROUND_FRICTION); in air only 0.006 is added.
                val accel = if (body.onGround || body.inWater) speed * (1.0 - GROUND_FRICTION) else AIR_ACCEL
                // Direction comes from the turned yaw, not the waypoint, so a body mid-turn walks
                // where it faces.
                val yaw = Math.toRadians(body.yaw.toDouble())
                dirX = -sin(yaw)
                dirZ = cos(yaw)
                ax = dirX * accel
                az = dirZ * accel

                // Jumps only when grounded, within 1.3 blocks flat of a node more than a step
                // higher.
                jump = body.onGround && waypoint[1] > body.y + STEP_HEIGHT && length < JUMP_REACH
            }
        }

        if (body.inWater) {
            ax *= WATER_SPEED
            az *= WATER_SPEED
        }

        // The push is scaled like ground acceleration, so a 0.12 push becomes 0.054 added to
        // velocity.
        separate(pet, asset)
        body.vx += ax + separation[0] * (1.0 - GROUND_FRICTION)
        body.vz += az + separation[1] * (1.0 - GROUND_FRICTION)
        // onGround from the previous move; hop, footing and friction use this rather than this
        // tick's result.
        val grounded = body.onGround

        // Water is sampled at half the body's height.
        body.inWater = PetCollision.inWater(level, body.x, body.y + height * 0.5, body.z)

        // A path jump is aimed along the walking direction; a hop from the brain only sets vy.
        if (jump && !body.inWater) {
            launch(body, dirX, dirZ)
        } else if (steer.hop && grounded && !body.inWater) {
            body.vy = JUMP_VELOCITY
        }

        if (body.inWater) body.vy = min(body.vy * WATER_DRAG + WATER_RISE, GRAVITY)

        // No vertical motion over unloaded terrain.
        if (!PetCollision.loaded(level, body.x, body.y, body.z)) body.vy = 0.0
        // Footing is checked only for a dry grounded body that is not rising.
        if (grounded && !body.inWater && body.vy <= 0.0) keepFooting(body, level, halfWidth)

        // Velocity before friction rewrites it, kept to aim the ledge probe after the move.
        val pushX = body.vx
        val pushZ = body.vz

        // Collides the box with the level, stepping up to STEP_HEIGHT, and writes the allowed move
        // into move.
        PetCollision.move(level, body.x, body.y, body.z, halfWidth, height, body.vx, body.vy, body.vz, STEP_HEIGHT, move)
        body.x += move.dx
        body.y += move.dy
        body.z += move.dz
        body.onGround = move.onGround
        // Vertical motion was cut short by a floor or ceiling.
        if (move.dy != body.vy && body.vy < JUMP_VELOCITY) body.vy = 0.0

        // The friction choice uses grounded from before the move.
        val friction = when {
            body.inWater -> WATER_DRAG
            grounded -> GROUND_FRICTION
            else -> AIR_FRICTION
        }
        // Friction applies to the distance actually moved, so an axis that was blocked loses its
        // velocity.
        body.vx = move.dx * friction
        body.vz = move.dz * friction

        // With no input, drift under 0.003 blocks per tick is cut to zero.
        if (ax == 0.0 && az == 0.0 && body.vx * body.vx + body.vz * body.vz < 9e-6) {
            body.vx = 0.0
            body.vz = 0.0
        }

        // Gravity is applied after the move and so takes effect next tick; in water vy was already
        // set above.
        if (!body.inWater) body.vy = max((body.vy - GRAVITY) * DRAG, TERMINAL)

        // A walker counts as trying only when it accelerated, but stalls are judged by whether it
        // wanted to move.
        watch(body, ax != 0.0 || az != 0.0, wanting, false, now)

        // Blocked while walking: jump if there is a ledge to land on just ahead.
        if (move.blocked && body.onGround && steer.moving && (pushX != 0.0 || pushZ != 0.0) && !body.inWater) {
            // Probes just past the body's edge along each pushed axis, nothing along an axis
            // pushed less than 0.0001.
            val probeX = body.x + sign(pushX) * (halfWidth + 0.3)
            val probeZ = body.z + sign(pushZ) * (halfWidth + 0.3)
            // Looks for a surface between body.y + 1.1 and body.y + 0.6: too high to step onto,
            // low enough to jump.
            val ledge = PetCollision.surface(
                level,
                probeX,
                probeZ,
                halfWidth,
                height,
                body.y + 1.1,
                body.y + STEP_HEIGHT
            )
            if (!ledge.isNaN()) launch(body, pushX, pushZ)
        }
    }

    /**
     * Stops horizontal motion along any axis that would leave supporting ground.
     */
    private fun keepFooting(body: PetBody, level: class_638, halfWidth: Double) {
        // Runs before the move with the velocity about to be applied.
        val vx = body.vx
        val vz = body.vz
        if (vx == 0.0 && vz == 0.0) return
        // A move that stays over the same block columns cannot reach new ground, so no check is
        // needed.
        if (sameCells(body.x, body.z, body.x + vx, body.z + vz, halfWidth)) return

        // If the whole move keeps support, both axes are kept.
        if (PetCollision.supported(level, body.x + vx, body.y, body.z + vz, halfWidth, 3.0)) return

        // Each axis is then tried alone; if both work alone but not together the larger is kept,
        // so vx 0.1 and vz 0.05 keeps vx.
        val keepX = vx != 0.0 && PetCollision.supported(level, body.x + vx, body.y, body.z, halfWidth, 3.0)
        val keepZ = vz != 0.0 && PetCollision.supported(level, body.x, body.y, body.z + vz, halfWidth, 3.0)
        when {
            keepX && keepZ -> if (abs(vx) >= abs(vz)) body.vz = 0.0 else body.vx = 0.0
            keepX -> body.vz = 0.0
            keepZ -> body.vx = 0.0
            else -> {
                body.vx = 0.0
                body.vz = 0.0
            }
        }
    }

    private fun sameCells(x: Double, z: Double, toX: Double, toZ: Double, halfWidth: Double): Boolean {
        // Compares the blocks under both edges on each axis: half width 0.25 at x 3.5 spans 3.25
        // to 3.75, and a move to 3.7 spans 3.45 to 3.95, both within block 3.
        return floor(x - halfWidth) == floor(toX - halfWidth) && floor(x + halfWidth) == floor(toX + halfWidth)
                && floor(z - halfWidth) == floor(toZ - halfWidth) && floor(z + halfWidth) == floor(toZ + halfWidth)
    }

    /**
     * Snaps the companion back beside its owner once it counts as lost.
     */
    private fun recall(pet: PetManager.Pet, asset: PetAsset, owner: PetOwner,
                       level: class_638, now: Double) {
        val body = pet.body
        val flying = asset.archetype == PetArchetype.Flying
        // The void floor comes from the level's bottom; lost also updates the recall clocks on
        // every call.
        if (!lost(body, owner, asset.leashRadius.toDouble(), flying, embedded(body, asset, level),
                PetCollision.bottom(level), now)) return
        if (snap(body, asset, owner, level, now)) {
            WearerJumps.broke(pet)
        }
    }

    /** When a condition became true, NaN while it is false. */
    private fun since(start: Double, active: Boolean, now: Double) =
        if (!active) Double.NaN else if (start.isNaN()) now else start

    /**
     * False while the condition is off (NaN); true once it has held for the given seconds.
     */
    private fun held(start: Double, now: Double, seconds: Double) =
        !start.isNaN() && now - start >= seconds

    /**
     * Embedding is only judged over loaded terrain.
     */
    private fun embedded(body: PetBody, asset: PetAsset, level: class_638): Boolean {
        val height = height(asset)
        // Only judged over loaded terrain, with a slightly shrunken box.
        return PetCollision.loaded(level, body.x, body.y, body.z) &&
                PetCollision.overlaps(level, body.x, body.y + height * EMBED_LIFT, body.z,
                    halfWidth(asset) * EMBED_INSET, height * EMBED_INSET)
    }

    internal fun lost(body: PetBody, owner: PetOwner, leash: Double, flying: Boolean,
                      embedded: Boolean, floorY: Double, now: Double): Boolean {
        val mind = body.mind
        // Fell into the void.
        if (!flying && body.y < floorY - VOID_MARGIN) return true
        // Each condition keeps its own start time, so it must hold without a break for its full
        // delay; one false tick restarts it.
        mind.embeddedSince = since(mind.embeddedSince, embedded, now)
        if (held(mind.embeddedSince, now, RECALL_EMBEDDED_SECONDS)) return true
        // Flyers are always settled; a walker is not while owner flag 8 or 9 is set or it is
        // waiting on a glide.
        val settled = flying || (!owner.flag(9) && !owner.flag(8) && !mind.glideWaiting)
        // With leash 5 the limit is max(12, 20) = 20 blocks.
        val far = settled && body.distance > max(RECALL_FAR_BLOCKS, leash * RECALL_FAR_LEASHES)
        mind.farSince = since(mind.farSince, far, now)
        if (held(mind.farSince, now, RECALL_FAR_SECONDS)) return true
        // Not counted while owner flag 10 is set.
        val below = !flying && settled && !owner.flag(10) && owner.y - body.y > RECALL_BELOW_BLOCKS
        mind.belowSince = since(mind.belowSince, below, now)
        if (held(mind.belowSince, now, RECALL_BELOW_SECONDS)) return true
        // Stuck needs a slow owner, a body beyond twice the leash, and a goal that chases.
        val waiting = mind.ownerSpeed < RECALL_STUCK_OWNER_SPEED
        return stuck(body, mind, settled && waiting && body.distance > leash * RECALL_STUCK_LEASHES && mind.goal.chases, now)
    }

    /**
     * Whether a chasing body has stopped gaining on its owner for too long.
     */
    private fun stuck(body: PetBody, mind: PetMind, chasing: Boolean, now: Double): Boolean {
        if (!chasing) {
            mind.stuckSince = Double.NaN
            return false
        }
        val distance = body.distance.toDouble()
        // Progress means getting at least 1 block closer than the best so far, which restarts the
        // clock: from 10, reaching 8.9 resets it and 9.5 does not.
        if (mind.stuckSince.isNaN() || distance < mind.stuckBest - RECALL_STUCK_BLOCKS) {
            mind.stuckSince = now
            mind.stuckBest = distance
            return false
        }
        // Fires 1.5 seconds after the last progress.
        return now - mind.stuckSince >= RECALL_STUCK_SECONDS
    }

    /**
     * Whether the body fits at a point, and for a walker whether there is ground below it.
     */
    private fun fits(asset: PetAsset, level: class_638, x: Double, y: Double, z: Double): Boolean {
        val halfWidth = halfWidth(asset)
        val height = height(asset)
        // The full body box must be free of blocks.
        if (PetCollision.overlaps(level, x, y, z, halfWidth, height)) return false
        if (asset.archetype == PetArchetype.Flying) return true
        // A walker also needs a surface between 0.6 above and 3 below its feet.
        return !PetCollision.surface(level, x, z, halfWidth, height, y + STEP_HEIGHT, y - 3.0).isNaN()
    }

    /**
     * Starts a jump, carrying at least [JUMP_CARRY] horizontal speed along the given direction.
     */
    private fun launch(body: PetBody, dirX: Double, dirZ: Double) {
        body.vy = JUMP_VELOCITY
        val length = sqrt(dirX * dirX + dirZ * dirZ)
        // With no direction only vy is set.
        if (length < 1e-6) return
        // Current horizontal speed, at least 0.15, is turned onto the direction: moving 0.05 along
        // x and launched along z gives 0.15 along z.
        val carry = max(sqrt(body.vx * body.vx + body.vz * body.vz), JUMP_CARRY)
        body.vx = dirX / length * carry
        body.vz = dirZ / length * carry
    }

    private fun fly(pet: PetManager.Pet, asset: PetAsset, owner: PetOwner, level: class_638,
                    now: Double, full: Boolean) {
        val body = pet.body
        val halfWidth = halfWidth(asset)
        val height = height(asset)
        var wantX = 0.0
        var wantY = 0.0
        var wantZ = 0.0
        var trying = false

        if (steer.moving) {
            navigate(body, asset, level, now, full, true)
            val dx = waypoint[0] - body.x
            val dy = waypoint[1] - body.y
            val dz = waypoint[2] - body.z
            // Direction uses the full 3D offset to the waypoint so flyers climb and dive along the
            // path.
            val length = sqrt(dx * dx + dy * dy + dz * dz)
            // Speed is scaled by the distance to the destination, not the next waypoint.
            val tx = steer.x - body.x
            val ty = steer.y - body.y
            val tz = steer.z - body.z
            val remaining = sqrt(tx * tx + ty * ty + tz * tz)

            if (remaining > steer.stopRadius && length > 1e-4) {
                // At 2 blocks from the target the asked speed is min(steer.speed, 0.6).
                val speed = min(steer.speed, max(0.01, remaining * ARRIVE_GAIN))
                wantX = dx / length * speed
                wantY = dy / length * speed
                wantZ = dz / length * speed
                trying = true
            }
        }

        separate(pet, asset)
        // For flyers separation is added to the wanted velocity and limited by FLY_ACCEL with it.
        wantX += separation[0]
        wantZ += separation[1]

        accelerate(body, wantX, wantZ, FLY_ACCEL)
        // Vertical velocity moves toward the wanted rise by at most 0.06 per tick.
        body.vy += (wantY - body.vy).coerceIn(-FLY_ACCEL, FLY_ACCEL)
        // A landed flyer that wants no rise stays down when the steer allows landing.
        if (body.onGround && wantY <= 0.0 && steer.land) body.vy = 0.0

        // A velocity that cannot be rescued stops the body for this tick.
        if (!safeFlight(body, level, halfWidth, height)) {
            body.vx = 0.0
            body.vy = 0.0
            body.vz = 0.0
            if (steer.moving) {
                // Blocked while pathing drops the path so a new search starts; blocked while close
                // and heading straight asks for a detour.
                when {
                    !direct -> body.mind.path.clear()
                    closeRange -> body.mind.detour = true
                }
            }
        }

        // Step height 0: flyers never step up.
        PetCollision.move(level, body.x, body.y, body.z, halfWidth, height, body.vx, body.vy, body.vz, 0.0, move)
        body.x += move.dx
        body.y += move.dy
        body.z += move.dz
        // Keep only the velocity the collision actually allowed.
        if (abs(move.dx - body.vx) > 1e-6) body.vx = move.dx
        if (abs(move.dy - body.vy) > 1e-6) body.vy = move.dy
        if (abs(move.dz - body.vz) > 1e-6) body.vz = move.dz
        // Grounded only when landing is allowed, and either the move ended on ground or the body
        // is within 0.12 high and 0.3 flat of the target.
        body.onGround = steer.land && (move.onGround ||
                (abs(body.y - steer.y) < LAND_SNAP && horizontalTo(body, steer.x, steer.z) < 0.3))
        // Water is sampled at the feet, unlike the walker's mid-height sample.
        body.inWater = PetCollision.inWater(level, body.x, body.y, body.z)

        watch(body, trying, trying, true, now)

        // Facing follows actual travel.
        val heading = headingOf(body.vx, body.vz)
        if (heading != null) body.moveYaw = heading
        // Turning eases 35% of the gap, at most 14 degrees; below 0.01 horizontal speed the facing
        // is kept.
        if (heading != null && sqrt(body.vx * body.vx + body.vz * body.vz) > 0.01) body.yaw = turn(body.yaw, heading, FLY_TURN, TURN_EASE)
    }

    /**
     * Checks the committed flight velocity, cancelling the vertical or horizontal part when only one
     * of them is the problem.
     */
    private fun safeFlight(body: PetBody, level: class_638, halfWidth: Double, height: Double): Boolean {
        val vx = body.vx
        val vy = body.vy
        val vz = body.vz
        // A body at rest has nothing to check.
        if (vx == 0.0 && vy == 0.0 && vz == 0.0) return true
        // Any sweep result other than 2 lets the full velocity stand.
        if (PetCollision.sweep(level, body.x, body.y, body.z, vx, vy, vz, halfWidth, height) != 2) return true

        // When the body's current spot already reads 2 as a hazard the velocity is left alone.
        if (PetCollision.hazard(level, body.x, body.y, body.z, halfWidth, height) == 2) return true

        // First tries dropping the vertical part, then dropping the horizontal part.
        if (vy != 0.0 && (vx != 0.0 || vz != 0.0) && PetCollision.sweep(level, body.x, body.y, body.z,
                vx, 0.0, vz, halfWidth, height) != 2
        ) {
            body.vy = 0.0
            return true
        }
        if (vy != 0.0 && (vx != 0.0 || vz != 0.0) && PetCollision.sweep(level, body.x, body.y, body.z,
                0.0, vy, 0.0, halfWidth, height) != 2
        ) {
            body.vx = 0.0
            body.vz = 0.0
            return true
        }
        // Neither part alone passes the sweep.
        return false
    }

    /**
     * Where to aim this tick: the next path node not yet reached, or the goal directly.
     */
    private fun navigate(body: PetBody, asset: PetAsset, level: class_638, now: Double, full: Boolean, flying: Boolean) {
        // Defaults to the steer target, which is kept when no path is used or the path is
        // finished.
        waypoint[0] = steer.x
        waypoint[1] = steer.y
        waypoint[2] = steer.z
        direct = true
        val mind = body.mind
        val path = mind.path
        val dx = steer.x - body.x
        val dy = steer.y - body.y
        val dz = steer.z - body.z

        // A climbing walker uses a 0.5 height gap, so a target one step up is pathed rather than
        // approached straight.
        val climbGap = if (steer.climb && !flying) 0.5 else CLIMB_GAP
        // A directive that is active but not yet started always gets a full search.
        val approaching = body.directive.active && !body.directive.started
        // Close means under 2 blocks flat and within the height gap: 1.5 flat and 0.4 high is
        // close.
        val close = dx * dx + dz * dz < DIRECT_BLOCKS * DIRECT_BLOCKS && abs(dy) < climbGap
        closeRange = close && steer.path
        // Paths are used when the steer asks and the target is not close, or when a detour was
        // requested near it.
        if (steer.path && (!close || mind.detour)) {
            if (!close) mind.detour = false
            // A flyer with a clear line heads straight for the target.
            if (flying && !close && lineClear(body, asset, level, now)) {
                path.clear()
                return
            }
            val cheap = !full && !approaching
            mind.pathCheap = cheap
            // Squared shift of the target since the search; over 2.25 means it moved more than 1.5
            // blocks.
            val goalShift = (path.goalX - steer.x) * (path.goalX - steer.x) +
                    (path.goalY - steer.y) * (path.goalY - steer.y) +
                    (path.goalZ - steer.z) * (path.goalZ - steer.z)
            // A detour ends once its path fails, finishes or its goal moves, and the body goes
            // back to heading straight.
            if (mind.detour && (path.state == PetPath.State.Failed || (path.state == PetPath.State.Found && path.index >= path.count) ||
                            (path.state != PetPath.State.Idle && goalShift > 2.25))
            ) {
                mind.detour = false
                path.clear()
                return
            }
            // A path is stale when idle, failed, finished or aimed at a moved goal.
            val stale = path.state == PetPath.State.Idle || path.state == PetPath.State.Failed ||
                    goalShift > 2.25 ||
                    (path.state == PetPath.State.Found && path.index >= path.count)
            // A new search starts only when stale, not already searching, and past the repath
            // wait.
            if (stale && path.state != PetPath.State.Searching && now >= mind.nextPathAt) {
                // The next search waits 2 seconds in cheap mode and 1 second in full mode.
                mind.nextPathAt = now + if (cheap) FAR_REPATH_SECONDS else REPATH_SECONDS
                mind.stall.reset()
                val swimmer = body.inWater

                path.start(
                    level,
                    body.x,
                    body.y,
                    body.z,
                    steer.x,
                    steer.y,
                    steer.z,
                    flying,
                    swimmer,
                    halfWidth(asset),
                    height(
                        asset
                    )
                )

            }
            // While searching or without a path the waypoint stays at the target.
            if (!path.active) return
            // Skip nodes the body is already standing at.
            while (path.index < path.count) {
                val px = path.x(path.index) - body.x
                val pz = path.z(path.index) - body.z
                val nodeY = path.y(path.index) + if (flying) FLY_WAYPOINT_LIFT else 0.0
                // A node counts as reached within 0.45 flat and 1.1 high for walkers or 0.5 for
                // flyers.
                val near = px * px + pz * pz < 0.2025 && abs(nodeY - body.y) < if (flying) FLY_WAYPOINT_REACH else 1.1
                if (!near) break
                path.index++
            }
            // All nodes reached: keep aiming at the target.
            if (path.index >= path.count) {
                return
            }
            waypoint[0] = path.x(path.index)
            waypoint[1] = path.y(path.index) + if (flying) FLY_WAYPOINT_LIFT else 0.0
            waypoint[2] = path.z(path.index)
            direct = false
            return
        }
        mind.detour = false
        path.clear()
    }

    /**
     * Whether straight lines from the body to the target are clear, checked through the middle and
     * two opposite corners of the body. Cached for [LINE_CHECK_SECONDS].
     */
    private fun lineClear(body: PetBody, asset: PetAsset, level: class_638, now: Double): Boolean {
        val mind = body.mind
        // Returns the cached answer until lineCheckAt.
        if (now < mind.lineCheckAt) return mind.lineClear
        mind.lineCheckAt = now + LINE_CHECK_SECONDS
        val halfWidth = halfWidth(asset)
        val height = height(asset)
        val dx = steer.x - body.x
        val dz = steer.z - body.z
        val length = sqrt(dx * dx + dz * dz)
        // Sideways, relative to the heading.
        val sideX = if (length > 1e-4) -dz / length * halfWidth else 0.0
        val sideZ = if (length > 1e-4) dx / length * halfWidth else 0.0

        // Checks the middle line, then one side near the feet, then the other side near the top,
        // so a gap only wide enough for a line fails.
        mind.lineClear = PetCollision.clearLine(level, body.x, body.y + height * 0.5, body.z, steer.x, steer.y + height * 0.5, steer.z) &&
                PetCollision.clearLine(level, body.x + sideX, body.y + 0.05, body.z + sideZ, steer.x + sideX, steer.y + 0.05, steer.z + sideZ) &&
                PetCollision.clearLine(level, body.x - sideX, body.y + height - 0.05, body.z - sideZ, steer.x - sideX, steer.y + height - 0.05, steer.z - sideZ)
        return mind.lineClear
    }

    /**
     * Watches for a body that stops making progress and reacts by detouring, distrusting the line
     * or dropping the path.
     */
    private fun watch(body: PetBody, trying: Boolean, wanting: Boolean, flying: Boolean, now: Double) {
        val mind = body.mind
        val path = mind.path
        // Heading straight at close range and stalling asks navigate for a detour.
        if (direct && closeRange && wanting) {
            val dx = steer.x - body.x
            val dy = if (flying) steer.y - body.y else 0.0
            val dz = steer.z - body.z
            if (mind.stall.stuck(DIRECT_STALL, sqrt(dx * dx + dy * dy + dz * dz))) mind.detour = true
            return
        }
        // A straight flight that stalls marks the line blocked for 2 seconds, which makes navigate
        // search a path.
        if (direct && flying && mind.lineClear && wanting) {
            val dx = steer.x - body.x
            val dy = steer.y - body.y
            val dz = steer.z - body.z
            if (mind.stall.stuck(DIRECT_STALL, sqrt(dx * dx + dy * dy + dz * dz))) {
                mind.lineClear = false
                mind.lineCheckAt = now + LINE_BLOCKED_SECONDS
            }
            return
        }
        // Stalling on a path node drops the path so a new one is searched.
        if (!direct && trying && path.active) {
            val dx = waypoint[0] - body.x
            val dy = if (flying) waypoint[1] - body.y else 0.0
            val dz = waypoint[2] - body.z
            if (mind.stall.stuck(path.index, sqrt(dx * dx + dy * dy + dz * dz))) path.clear()
            return
        }
        // In any other case the stall watcher starts over.
        mind.stall.reset()
    }

    /**
     * Cached [footing] toward the waypoint, rechecked every few ticks or when the waypoint moves.
     */
    private fun footingClear(body: PetBody, asset: PetAsset, level: class_638): Boolean {
        val shiftX = waypoint[0] - body.footingX
        val shiftZ = waypoint[2] - body.footingZ
        // The cached answer stands for 4 ticks while the waypoint has moved less than one block.
        if (!PetTimers.due(body.ticks, body.footingAt, FOOTING_RECHECK_TICKS) && shiftX * shiftX + shiftZ * shiftZ < 1.0)
            return body.footingClear
        body.footingAt = body.ticks
        body.footingX = waypoint[0]
        body.footingZ = waypoint[2]
        body.footingClear = footing(body, asset, level, waypoint[0], waypoint[2])
        return body.footingClear
    }

    /**
     * Whether there is safe ground along the way toward a point, up to [FOOTING_AHEAD] blocks ahead.
     */
    private fun footing(body: PetBody, asset: PetAsset, level: class_638, toX: Double, toZ: Double): Boolean {
        val dx = toX - body.x
        val dz = toZ - body.z
        val length = sqrt(dx * dx + dz * dz)
        if (length < 1e-4) return true

        // A target 4 blocks away is checked up to 2.5 blocks in 5 samples of 0.5.
        val reach = min(length, FOOTING_AHEAD)
        val steps = ceil(reach / FOOTING_STEP).toInt().coerceAtLeast(1)
        val halfWidth = halfWidth(asset)
        val height = height(asset)
        val swimmer = body.inWater
        var y = body.y
        for (i in 1..steps) {
            // t is the fraction of the full offset reached at sample i.
            val t = reach * i / steps / length
            val x = body.x + dx * t
            val z = body.z + dz * t
            // Each sample looks from 1.1 above down to 3 below the previous ground height, so a
            // slope is followed step by step.
            val ground = PetCollision.surface(level, x, z, halfWidth, height, y + 1.1, y - 3.0)
            if (ground.isNaN()) return false
            val hazard = PetCollision.hazard(level, x, ground, z, halfWidth, height)
            // A hazard of 2 always fails; a hazard of 1 fails only for a body not in water.
            if (hazard == 2 || hazard == 1 && !swimmer) return false
            y = ground
        }
        return true
    }

    /**
     * Accumulates a push away from nearby companions and owners, capped at [SEPARATION_LIMIT].
     */
    private fun separate(pet: PetManager.Pet, asset: PetAsset) {
        separation[0] = 0.0
        separation[1] = 0.0
        val body = pet.body
        val mine = halfWidth(asset)
        val top = body.y + height(asset)

        // The search radius of own half width plus widest reaches every body whose boxes could
        // overlap.
        bodies.near(body.x, body.z, mine + widest, nearby)
        var i = 0
        val size = nearby.size
        while (i < size) {
            val other = crowd[nearby[i]]
            i++
            if (other === pet || !other.present) continue
            val otherAsset = other.asset ?: continue
            if (otherAsset.archetype == PetArchetype.Shoulder) continue
            val o = other.body
            // Only bodies whose height ranges overlap push each other.
            if (o.y > top || o.y + height(otherAsset) < body.y) continue
            // The xor of both seeds means two bodies at the same spot pick one shared direction;
            // the body with the higher crowd index takes its reverse, so they are pushed opposite
            // ways.
            val coincide = abs(body.x - o.x) < SEPARATION_MIN && abs(body.z - o.z) < SEPARATION_MIN
            val beforeX = separation[0]
            val beforeZ = separation[1]
            push(body, o.x, o.z, mine + halfWidth(otherAsset), pet.body.mind.seed xor other.body.mind.seed)
            if (coincide && pet.crowdIndex > other.crowdIndex) {
                separation[0] = 2 * beforeX - separation[0]
                separation[1] = 2 * beforeZ - separation[1]
            }
        }

        // Owners are pushed against with the owner box, whichever pet they belong to.
        owners.near(body.x, body.z, mine + OWNER_HALF_WIDTH, nearby)
        i = 0
        val owned = nearby.size
        while (i < owned) {
            val other = crowd[nearby[i]]
            i++
            if (!other.present) continue
            val o = other.ownerState
            if (o.y > top || o.y + OWNER_HEIGHT < body.y) continue
            // Only this pet's seed is used, since the owner itself is not moved.
            push(body, o.x, o.z, mine + OWNER_HALF_WIDTH, pet.body.mind.seed)
        }

        // The summed push is scaled down to a length of 0.12 when longer.
        val length = sqrt(separation[0] * separation[0] + separation[1] * separation[1])
        if (length > SEPARATION_LIMIT) {
            separation[0] *= SEPARATION_LIMIT / length
            separation[1] *= SEPARATION_LIMIT / length
        }
    }

    /** Adds a push away from a point within [reach]; exact overlaps use a seeded direction. */
    private fun push(body: PetBody, x: Double, z: Double, reach: Double, seed: Long) {
        var dx = body.x - x
        var dz = body.z - z
        // Outside the square of side 2 * reach around the point there is no push.
        if (abs(dx) >= reach || abs(dz) >= reach) return
        val largest = max(abs(dx), abs(dz))
        if (largest < SEPARATION_MIN) {
            // PetMind.unit gives a fraction that becomes an angle, so coincident bodies still
            // separate.
            val angle = PetMind.unit(seed, 7L) * Math.PI * 2
            dx = cos(angle)
            dz = sin(angle)
        } else {
            // Along one axis the result is the square root of the offset: 0.25 gives 0.5 and 0.04
            // gives 0.2, before the 0.05 factor.
            val root = sqrt(largest)
            val scale = min(1.0, 1.0 / root) / root
            dx *= scale
            dz *= scale
        }
        separation[0] += dx * SEPARATION_PUSH
        separation[1] += dz * SEPARATION_PUSH
    }

    private fun hold(body: PetBody, stage: PetStage, flying: Boolean) {
        // Eases a quarter of the remaining gap each tick instead of jumping to the stage point.
        body.x += (stage.x - body.x) * STAGE_PULL
        body.y += (stage.y - body.y) * STAGE_PULL
        body.z += (stage.z - body.z) * STAGE_PULL
        body.vx = 0.0
        body.vy = 0.0
        body.vz = 0.0
        // A staged walker counts as grounded and a staged flyer as airborne.
        body.onGround = !flying
        body.inWater = false
    }

    /**
     * Moves the horizontal velocity toward the wanted one by at most [accel] per tick.
     */
    private fun accelerate(body: PetBody, wantX: Double, wantZ: Double, accel: Double) {
        var dvx = wantX - body.vx
        var dvz = wantZ - body.vz
        val change = sqrt(dvx * dvx + dvz * dvz)
        // A wanted change of 0.1 with accel 0.06 is cut to 0.06 along the same direction.
        if (change > accel) {
            dvx *= accel / change
            dvz *= accel / change
        }
        body.vx += dvx
        body.vz += dvz

        // Come to a full stop once nothing is wanted and the drift is tiny.
        if (wantX == 0.0 && wantZ == 0.0 && body.vx * body.vx + body.vz * body.vz < 9e-6) {
            body.vx = 0.0
            body.vz = 0.0
        }
    }

    /**
     * Turns the body relative to its head, depending on whether it moved this tick.
     */
    private fun turnBody(body: PetBody) {
        val dx = body.x - body.prevX
        val dz = body.z - body.prevZ
        // Uses the move made this tick, since prevX and prevZ were saved at its start.
        if (dx * dx + dz * dz > STILL_SQR) {
            // Moving: keep the head within reach of the body's facing.
            body.headYaw = rotateIfNecessary(body.headYaw, body.yaw, HEAD_YAW_LIMIT)
            body.stableHeadYaw = body.headYaw
            body.headStable = 0
        } else if (!steer.faceYaw.isNaN()) {
            // Still, with a facing asked for: turn toward it.
            body.yaw = turn(body.yaw, steer.faceYaw, FACE_TURN)
            body.stableHeadYaw = body.headYaw
            body.headStable = 0
        } else if (abs(wrapDegrees(body.headYaw - body.stableHeadYaw)) > HEAD_STABLE_ANGLE) {
            // Still, head turned noticeably: the body follows within a limit.
            body.headStable = 0
            body.stableHeadYaw = body.headYaw
            body.yaw = rotateIfNecessary(body.yaw, body.headYaw, BODY_FOLLOWS_HEAD)
        } else {
            // Still, head settled: after a pause, gradually stop letting the body lag behind the head.
            body.headStable++
            if (body.headStable > HEAD_STABLE_TICKS) {
                // At headStable 15, forward is 0.5 and the body may lag 25 degrees; from 20 on it
                // lines up with the head.
                val forward = ((body.headStable - HEAD_STABLE_TICKS) / FACE_FORWARD_TICKS).coerceIn(0f, 1f)
                body.yaw = rotateIfNecessary(body.yaw, body.headYaw, BODY_FOLLOWS_HEAD * (1 - forward))
            }
        }
    }

    /**
     * Turns the head toward the look target, a glance direction or the body's facing.
     */
    private fun head(body: PetBody) {
        if (steer.looking) {
            val dx = steer.lookX - body.x
            val dz = steer.lookZ - body.z
            val yaw = headingOf(dx, dz)
            if (yaw != null) body.headYaw = turn(body.headYaw, yaw, HEAD_TURN)
            // The eye sits 0.42 above the feet whatever the scale.
            val eye = body.y + 0.42
            // Looking up gives a negative pitch; the clamp keeps it within 40 degrees.
            val pitch = -Math.toDegrees(atan2(steer.lookY - eye, sqrt(dx * dx + dz * dz))).toFloat()
            body.headPitch = approach(body.headPitch, pitch.coerceIn(-HEAD_PITCH_LIMIT, HEAD_PITCH_LIMIT), HEAD_PITCH_TURN)
        } else {
            val yaw = if (steer.glanceYaw.isNaN()) body.yaw else steer.glanceYaw
            body.headYaw = turn(body.headYaw, yaw, HEAD_TURN)
            body.headPitch = approach(body.headPitch, 0f, HEAD_PITCH_TURN)
        }
        // While moving, the head is kept within 75 degrees of the body's facing.
        if (steer.moving) body.headYaw = rotateIfNecessary(body.headYaw, body.yaw, HEAD_YAW_LIMIT)
    }

    /**
     * Teleports the companion to a free spot beside its owner, and says whether it moved.
     */
    private fun snap(body: PetBody, asset: PetAsset, owner: PetOwner, level: class_638, now: Double): Boolean {
        val halfWidth = halfWidth(asset)
        val height = height(asset)
        val flying = asset.archetype == PetArchetype.Flying
        val fromX = body.x
        val fromY = body.y
        val fromZ = body.z
        // On failure the body stays put and recall waits a second.
        if (!findSpot(asset, owner, level)) {
            body.mind.snapRetryAt = now + SNAP_RETRY_SECONDS
            return false
        }
        // Clears the owner jump and recall timers so the fresh spot is not judged by old
        // conditions.
        body.mind.ownerJumped = false

        body.mind.clearRecall()

        body.place(spot[0], spot[1], spot[2], owner.bodyYaw)
        body.onGround = !flying
        body.mind.path.clear()
        // The body rests after arriving, with leisure starting now.
        body.mind.goal = PetGoal.Rest
        body.mind.leisureUntil = now
        body.appearAt = now
        if (body.visible) {
            // Mixing in the tick count gives each snap different puffs; the new spot uses seed +
            // 1.
            val seed = body.mind.seed xor body.ticks.toLong()
            // A poof at both the old and the new spot.
            PetSenses.poof(level, fromX, fromY + height * 0.5, fromZ, seed)
            PetSenses.poof(level, body.x, body.y + height * 0.5, body.z, seed + 1)
        }
        return true
    }

    /**
     * Searches rings around the owner, starting in front and alternating sides, and writes the first
     * free point into [spot].
     */
    private fun findSpot(asset: PetAsset, owner: PetOwner, level: class_638): Boolean {
        val flying = asset.archetype == PetArchetype.Flying
        val yaw = Math.toRadians(owner.headYaw.toDouble())

        for (drop in SNAP_DROPS) {
            for (i in 0 until SNAP_TRIES) {
                // i = 0..7 gives offsets 0, +45, -45, +90, -90, +135, -135 and 180 degrees from
                // the owner's head yaw.
                val turns = (i + 1) / 2
                val side = if (i % 2 == 1) 1.0 else -1.0
                val angle = yaw + side * turns * Math.PI * 2 / SNAP_TRIES
                // The inner ring is tried before the outer one at each direction.
                for (ring in SNAP_RINGS) {
                    if (spotAt(asset, owner, level, owner.x + sin(angle) * ring, owner.z - cos(angle) * ring, drop)) return true
                }
            }
            // The drop depth only matters for walkers.
            if (flying) return false
        }
        return false
    }

    /**
     * A free spot at (x, z): above the owner for a flyer, on safe ground for a walker.
     */
    private fun spotAt(asset: PetAsset, owner: PetOwner, level: class_638,
                       x: Double, z: Double, drop: Double): Boolean {
        val halfWidth = halfWidth(asset)
        val height = height(asset)
        if (asset.archetype == PetArchetype.Flying) {
            // Tries 1.4, 2.4 and 3.4 above the owner's feet, first free box not reading hazard 2.
            for (lift in 0..SNAP_LIFTS) {
                val y = owner.y + FLY_HEIGHT + lift
                if (!PetCollision.overlaps(level, x, y, z, halfWidth, height) &&
                        PetCollision.hazard(level, x, y, z, halfWidth, height) != 2) {
                    spot[0] = x
                    spot[1] = y
                    spot[2] = z
                    return true
                }
            }
            return false
        }
        // Looks for ground from 2 above the owner's feet down to the given drop below them.
        val ground = PetCollision.surface(level, x, z, halfWidth, height, owner.y + 2,
                owner.y - drop)
        // Walkers need hazard 0, stricter than the flyer's test, which only rules out 2.
        if (!ground.isNaN() && PetCollision.hazard(level, x, ground, z, halfWidth, height) == 0) {
            spot[0] = x
            spot[1] = ground
            spot[2] = z
            return true
        }
        return false
    }

    /**
     * Decays the mood toward neutral; combat and a long idle owner lower it, sleep raises it.
     */
    private fun mood(body: PetBody, owner: PetOwner, sleeping: Boolean, now: Double) {
        // MOOD_DECAY is 0.5^(1/600), so a mood of 1 is 0.5 after 600 ticks, 30 seconds.
        body.mood *= MOOD_DECAY
        if (owner.inCombat(now)) body.mood = max(-1f, body.mood - MOOD_COMBAT_PER_TICK)
        // Sleep only lifts a mood below 0.2 and never past it.
        if (sleeping && body.mood < MOOD_SLEEP_FLOOR) body.mood = min(MOOD_SLEEP_FLOOR, body.mood + MOOD_SLEEP_PER_TICK)
        // Boredom only lowers a mood above -0.5 and never past it.
        if (!sleeping && owner.idleFor(now) > MOOD_BORED_SECONDS && body.mood > MOOD_BORED_FLOOR) body.mood = max(MOOD_BORED_FLOOR, body.mood - MOOD_BORED_PER_TICK)
    }

    private fun horizontalTo(body: PetBody, x: Double, z: Double): Double {
        val dx = x - body.x
        val dz = z - body.z
        return sqrt(dx * dx + dz * dz)
    }

    private fun distance(body: PetBody, owner: PetOwner): Double {
        val dx = body.x - owner.x
        val dy = body.y - owner.y
        val dz = body.z - owner.z
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    /**
     * A dead zone of 0.0001 keeps a tiny push from aiming the ledge probe.
     */
    private fun sign(value: Double) = if (value > 1e-4) 1.0 else if (value < -1e-4) -1.0 else 0.0

    /** Turns [from] toward [to] the short way, easing by [ease] and by at most [rate] degrees. */
    private fun turn(from: Float, to: Float, rate: Float, ease: Float = 1f): Float {
        // From 170 to -170 the short way is +20, limited by rate; the caller wraps the result.
        val difference = wrapDegrees(to - from)
        return from + (difference * ease).coerceIn(-rate, rate)
    }

    /**
     * Unlike turn, no wrap is applied, so it suits pitch, which stays within plus or minus 40.
     */
    private fun approach(from: Float, to: Float, limit: Float) =
        from + (to - from).coerceIn(-limit, limit)

    /** Keeps [current] within [limit] degrees of [target]. */
    private fun rotateIfNecessary(current: Float, target: Float, limit: Float) =
        target - wrapDegrees(target - current).coerceIn(-limit, limit)
}
