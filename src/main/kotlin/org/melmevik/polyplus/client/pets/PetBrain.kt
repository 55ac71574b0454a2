/*
 * Drives one pet's behaviour each tick. think first updates what the pet senses of its owner and
 * surroundings, then keeps or re-picks a goal, then turns that goal into move and head requests on
 * a shared PetSteer. All per-pet state lives on the body's PetMind, so this one object of
 * constants and functions serves every pet. observe and attend must run before the goal checks,
 * because those checks read the flinch, speed, jump and focus values they write. Urgent goals
 * (catch up, react, play, follow) pre-empt leisure goals, which run on timers held in
 * leisureUntil, and mode and action expose the result to the animation side.
 */
package org.melmevik.polyplus.client.pets

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.class_638

/**
 * Decides what a pet wants and renders that as a [PetSteer]: picking a goal (catch up, react, play,
 * follow, look, wander, idle, rest) and moving the head between attention targets.
 */
internal object PetBrain {
    /** Goals re-decide this often (ticks), or at once when the current goal can't continue. */
    const val THINK_TICKS = 5

    // Gait speeds the steering asks for.
    const val WALK = 0.194
    const val STROLL = 0.124
    const val RUN = 0.30
    const val SPRINT = 0.42
    const val FLY = 0.20

    private const val SCAN_TICKS = 10          // re-scan the surroundings this often
    private const val LOOK_RADIUS = 8.0        // perception/attention radius (blocks)
    private const val CLOSE_PLAYER = 4.0       // a player inside this draws more attention
    private const val HOSTILE_ALERT = 5.0      // a hostile within this raises the alarm
    private const val BACK_AWAY = 3.5          // a hostile closer than this is backed away from
    /**
     * How far one back-away step moves a Walking pet from a close hostile, in blocks; look then
     * pulls the step back inside the owner's reach.
     */
    private const val BACK_AWAY_STEP = 1.6

    private const val CATCH_UP_LEASHES = 4.0   // this far back (× leash) → catch up at a run
    private const val SPRINT_LEASHES = 6.0     // far enough to take off in a sprint
    private const val OWNER_JUMP_BLOCKS = 16.0 // a sample displaced this far per tick is a teleport
    private const val FOLLOW_START_LEASHES = 2.0 // follow beyond this (× leash)...
    private const val FOLLOW_STOP = 2.0        // ...and stop when this close
    private const val COMBAT_START_LEASHES = 1.0 // a grounded clear walks in once this far out (× leash)
    private const val WANDER_MARGIN = 1.0      // wander targets must stay this far inside the follow distance
    private const val WANDER_AFTER = 4.0       // wander only after this long calm
    private const val IDLE_ACTIONS_AFTER = 20.0 // idle actions start after this long calm
    private const val SLEEP_AFTER = 60.0       // sleeps after this long calm
    private const val OWNER_STOPPED_INTEREST = 3.0 // an owner who just stopped draws attention this long
    private const val SIT_SECONDS = 3.0        // sneak still this long and the pet sits
    private const val FLINCH_SECONDS = 0.6     // a hit startles the pet this long
    private const val CLOSER_SECONDS = 5.0     // a hit pulls the pet in closer this long

    // A flinch tightens the follow distances by this
    private const val CLOSER_FACTOR = 0.5
    private const val SLEEP_SIDE = 0.9

    private const val SLIPSTREAM_BEHIND = 1.6 // a flier keeps this far behind a gliding owner
    private const val SLIPSTREAM_HEIGHT = 0.3 // and this far above
    private const val FLY_BOB_HEIGHT = 0.15   // a flier bobs within this of its altitude
    private const val FLY_BOB_PERIOD = 12.0   // ...over this many ticks
    private const val CHASE_SWAP_SECONDS = 4.0 // chase/chased roles swap on this beat
    private const val CHASER_PACE = 0.92       // the chaser runs at this fraction of RUN
    private const val CHASER_GAP = 0.7         // the chaser holds this much behind the chased
    private const val FOLLOW_PACE = 1.1        // catch the owner at this multiple of their speed
    /**
     * Catch-up asks for this multiple of the owner's measured speed, still floored by the run or
     * sprint gait and capped by MAX_PACE.
     */
    private const val CATCH_UP_PACE = 1.3
    private const val MAX_PACE = 0.9           // no pet is asked for more than this
    private const val FOLLOW_CIRCLE_SPEED = 1.8 // follow-play orbit speed, radians per second
    private const val MARK_ARRIVED = 0.35      // a play mark is reached within this many blocks
    private const val HOP_SECONDS = 0.8        // one play hop per this many seconds
    private const val HOP_LIFT = 0.4           // how high a flier bobs while hopping

    // Goals checked, in order, ahead of leisure.
    private val URGENT = arrayOf(
        PetGoal.CatchUp, PetGoal.React, PetGoal.Play, PetGoal.Follow,
    )

    // What an Idle or wandering pet does
    const val ACTION_SIT = 1
    const val ACTION_LIE = 2
    const val ACTION_GROOM = 3
    const val ACTION_YAWN = 4
    const val ACTION_SNIFF = 5
    const val ACTION_PERCH = 6 // a flier settled on its wander target

    private const val MOOD_HURT = -0.2f // a hit sours the mood

    // Staying out of the owner's line of sight
    private const val WAY_CONE = 40.0        // the angle under which the pet counts as in the way
    private const val WAY_CONE_EXIT = 52.0   // a wider cone to leave by, so the state doesn't flicker at the boundary
    private const val WAY_REACH = 10.0       // farther than this never counts as in the way
    private const val WAY_SETTLE_SECONDS = 0.25
    private const val WAY_SIDE_DEADZONE = 20f // near dead ahead or behind, keep the chosen side
    /**
     * Salt for the seed-based coin flip that picks a side when no side has been read yet.
     */
    private const val WAY_SIDE_SALT = 9L
    /**
     * Squared horizontal distance under which the pet counts as standing on the owner, so no side
     * can be read from its position.
     */
    private const val SIDE_EPSILON = 1e-8
    private const val WAY_YAW_EASE = 0.2f    // the followed yaw eases toward the head's yaw at this rate per tick
    private const val WAY_YAW_TURN = 20f     // at most this much turn (degrees) per tick
    private const val WAY_ESCAPE = 100.0     // sidestep's head-relative angle, degrees off straight ahead
    private const val WAY_ESCAPE_WIDE = 125.0 // the wider fallback angle
    private const val CLEAR_ANGLE = 130.0    // where to stand clear, relative to the followed look yaw
    private const val CLEAR_ANGLE_WIDE = 95.0
    private const val CLEAR_TRIES = 4        // near and wide on the chosen side, then on the other
    private const val CLEAR_RADIUS = 2.0     // stand-clear distance from the owner
    private const val CLEAR_COMBAT_RADIUS = 2.8
    private const val CLEAR_FLY_RADIUS = 1.6
    private const val CLEAR_MIN = 1.8        // a sidestep never pulls the pet closer than this (or the radius)
    private const val CLEAR_STOP = 0.3       // how close a clear goal counts as arrived
    private const val CLEAR_ARRIVED = 0.6    // a closing walk counts as arrived within this
    private const val CLEAR_SLACK = 1.0      // a grounded pet starts closing in only past the radius plus this

    /**
     * Converts the per-tick circling speed in play into radians per second.
     */
    private const val TICKS_PER_SECOND = 20.0

    // Attention scoring
    private const val MIN_INTEREST = 0.5
    private const val DISTANCE_PENALTY = 0.25
    private const val NOISE = 2.0

    // Wandering
    private const val WANDER_TRIES = 6
    private const val MIN_WANDER = 2.0
    private const val MAX_WANDER = 5.0
    private const val STROLL_CHANCE = 0.3
    private const val STROLL_SALT = 43L
    private const val STROLL_GAZE_CHANCE = 0.4
    private const val STROLL_GAZE_SECONDS = 1.5
    private const val STROLL_GAZE_SPAN = 2.0
    private const val SNEAK_SIT_HOLD = 6.0
    private const val SNEAK_SIT_SPAN = 6.0
    private const val SLEEP_SHORTEST = 90.0
    private const val SLEEP_SPAN = 90.0
    private const val LOOK_AROUND_SALT = 93L
    private const val LOOK_AROUND_GAP = 2.0
    private const val LOOK_AROUND_GAP_SPAN = 6.0
    private const val LOOK_AROUND_SECONDS = 1.0
    private const val LOOK_AROUND_SPAN = 1.0
    private const val WANDER_RISE = 2.0
    private const val PERCH_RISE = 4.0
    private const val PERCH_CHANCE = 0.35
    private const val DRIFT_LOW = 1.0
    private const val DRIFT_SPAN = 2.0
    private const val WANDER_LIMIT = 16.0
    private const val PAUSE_SHORTEST = 2.0
    private const val PAUSE_LONGEST = 6.0
    private const val PERCH_SHORTEST = 5.0
    private const val PERCH_SPAN = 7.0

    /**
     * Runs once per tick per pet. When full is false the focus and glide wait are cleared, and
     * React, Look, Wander and Idle can neither start nor continue, so only CatchUp, Play, Follow
     * and Rest can hold. steer is cleared after the decision, so only this tick's goal writes into
     * it.
     */
    fun think(
        pet: PetManager.Pet, asset: PetAsset, owner: PetOwner, level: class_638,
        now: Double, time: Long, full: Boolean, pets: List<PetManager.Pet>, steer: PetSteer,
    ) {
        val body = pet.body
        val mind = body.mind
        observe(body, owner, now, asset.leashRadius.toDouble(), asset.archetype == PetArchetype.Shoulder)
        // Clearing the focus on a non-full tick stops Look and the focus-driven head turns until
        // the next full tick.
        if (full) attend(pet, mind, owner, level, now, time, pets) else {
            mind.focus.clear()
            mind.glideWaiting = false
        }

        // Re-decide on the think beat, or at once when the current goal can't continue.
        val keep = canContinue(pet, asset, owner, now, full)
        if (body.ticks >= mind.nextThink || !keep) {
            // Scheduling from body.ticks means an early re-choice also pushes the next regular one
            // back a full THINK_TICKS.
            mind.nextThink = body.ticks + THINK_TICKS
            // keep is passed on so choose knows whether the current goal may still stand.
            choose(pet, asset, owner, level, now, time, full, keep)
        }

        // The calm clock runs only while a leisure goal holds.
        if (!mind.goal.leisure || mind.calmSince.isNaN()) mind.calmSince = now

        // Reset before the goal writes, so a goal that sets nothing (Rest, or React with no case
        // matching) leaves no move or look request.
        steer.reset()
        val flying = asset.archetype == PetArchetype.Flying
        when (mind.goal) {
            PetGoal.CatchUp -> catchUp(body, asset.leashRadius.toDouble(), flying, owner, now, steer)
            PetGoal.React -> react(body, asset, owner, level, now, steer)
            PetGoal.Play -> play(pet, asset, now, steer)
            PetGoal.Follow -> follow(body, flying, owner, now, steer)
            PetGoal.Look -> look(body, asset, owner, steer)
            PetGoal.Wander -> wander(body, asset, now, time, steer)
            PetGoal.Idle -> idle(body, owner, now, steer)
            // Rest asks for nothing; the glance below can still fill in the head.
            PetGoal.Rest -> Unit
        }

        // Nothing else claimed the head: glance around.
        if (!steer.looking && steer.glanceYaw.isNaN()) glance(body, mind, now, time, steer)
    }

    /** The animation mode the pet's current state maps to. */
    fun mode(pet: PetManager.Pet, asset: PetAsset, owner: PetOwner): Float =
        mode(pet.body, asset.archetype, owner)

    /**
     * Branches are tried top to bottom and the first match wins, so battle and sleep poses
     * override everything, and a Shoulder never reaches the walking checks below its own block.
     * The result is an animation mode index passed on as is.
     */
    internal fun mode(body: PetBody, archetype: PetArchetype, owner: PetOwner): Float {
        val mind = body.mind
        val walking = body.gait
        // A Nap interaction only counts once its directive has started and the pet is actually in
        // the Play goal.
        val doze = body.directive.interaction == PetInteraction.Nap && body.directive.started && mind.goal == PetGoal.Play
        return when {
            // A battle outranks every other posture.
            owner.flag(13) -> 5f
            // Napping or asleep.
            doze || mind.sleeping -> 5f
            mind.goal == PetGoal.Play && body.directive.active -> 7f
            // Flag 12 applies to a Shoulder always but to other pets only while they stand still,
            // so a walking ground pet keeps its walk cycle.
            owner.flag(12) && (archetype == PetArchetype.Shoulder || !walking) -> 4f

            // Seated by a sustained crouch.
            mind.ownerSit && mind.goal == PetGoal.Idle && archetype != PetArchetype.Flying -> 3f

            // A Shoulder rides the owner, so it has no walking or running of its own.
            archetype == PetArchetype.Shoulder -> when {
                mind.goal == PetGoal.Play -> 7f
                mind.goal == PetGoal.Idle && mind.action != 0 -> 8f
                // With flag 16 set a Shoulder takes mode 1, the same index a walking ground pet
                // gets near the bottom.
                owner.flag(16) -> 1f
                else -> 0f
            }

            // CatchUp shows mode 2 only while the body is walking; a catch-up standing still falls
            // through to the checks below.
            mind.goal == PetGoal.CatchUp && walking -> 2f
            mind.goal == PetGoal.Play -> 7f
            mind.goal == PetGoal.Wander -> 6f
            // Mid-action it holds its pose
            mind.goal == PetGoal.Idle && mind.action != 0 -> 8f
            walking -> 1f
            else -> 0f
        }
    }

    /** The current leisure action (ACTION_*), or 0 outside Wander and Idle. */
    fun action(pet: PetManager.Pet): Float {
        val mind = pet.body.mind
        return when (mind.goal) {
            // Every other goal reports 0 whatever action holds.
            PetGoal.Wander, PetGoal.Idle -> mind.action.toFloat()
            else -> 0f
        }
    }

    /** Whether the owner is calm enough for the pet: no flinch, no battle, and for ground pets not busy. */
    fun ownerFree(pet: PetManager.Pet): Boolean {
        // A pet with no asset is never free.
        val archetype = pet.asset?.archetype ?: return false
        // body.lastTick serves as the time for the flinch and busy checks.
        return ownerFree(archetype, pet.ownerState, pet.body.mind, pet.body.lastTick)
    }

    internal fun ownerFree(archetype: PetArchetype, owner: PetOwner, mind: PetMind, now: Double): Boolean {
        // False for FLINCH_SECONDS after each new hit, since observe sets flinchUntil on the hit's
        // rising edge.
        if (now < mind.flinchUntil) return false
        if (owner.flag(14) || owner.flag(13) || owner.flag(8)) return false
        // A ground pet sits out a busy owner.
        return archetype == PetArchetype.Shoulder || !owner.busy(now)
    }

    /** How far inside the follow distance a point lies; unlimited for Shoulders. */
    fun playRoom(pet: PetManager.Pet, asset: PetAsset, x: Double, y: Double, z: Double): Double {
        // Positive means the point lies inside the follow-start distance, negative outside.
        // Example: leash 3 gives followStart 6, so a point 4 blocks from the owner scores 2, or -1
        // while a recent hit halves the distance to 3.
        if (asset.archetype == PetArchetype.Shoulder) return Double.POSITIVE_INFINITY
        val owner = pet.ownerState
        val body = pet.body
        val dx = x - owner.x
        val dy = y - owner.y
        val dz = z - owner.z
        return followStart(asset, body.mind, body.lastTick) - sqrt(dx * dx + dy * dy + dz * dz)
    }

    // --- Senses: what the owner is doing right now --------------------------------------------------

    internal fun observe(body: PetBody, owner: PetOwner, now: Double, leash: Double, shoulder: Boolean) {
        // Turns the owner snapshot into facts on the mind: hurt edge, sneak start, teleport,
        // smoothed speed and stop time. The owner position is stored as the previous sample at the
        // end, so this must run once per tick before anything reads ownerSpeed or ownerJumped.
        val mind = body.mind
        val hurt = owner.flag(7)
        // Only the rising edge of flag 7 counts, so a hurt flag held over many ticks flinches and
        // sours the mood just once.
        if (hurt && !mind.wasHurt) {
            mind.flinchUntil = now + FLINCH_SECONDS
            mind.closerUntil = now + CLOSER_SECONDS
            body.cheer(MOOD_HURT)
        }
        // Stored every tick so the edge test above compares against the previous tick.
        mind.wasHurt = hurt

        // Sneaking long enough means sitting
        if (owner.flag(0) && !owner.flag(16)) {
            // The start time is kept while the sneak lasts, so sitting can measure how long it has
            // held.
            if (mind.sneakingSince.isNaN()) mind.sneakingSince = now
        } else {
            mind.sneakingSince = Double.NaN
        }

        // While a non-Shoulder pet is far behind, a displacement too large for the elapsed ticks reads as
        // a teleport; any other movement feeds the owner's speed estimate.
        val farBehind = !shoulder && body.distance > leash * CATCH_UP_LEASHES
        // NaN marks no previous sample yet, so the first tick only records the position.
        if (!mind.ownerPrevX.isNaN()) {
            val dx = owner.x - mind.ownerPrevX
            val dy = owner.y - mind.ownerPrevY
            val dz = owner.z - mind.ownerPrevZ
            // At least 1 tick, so a repeated sample can't divide by zero.
            val ticks = (owner.sampleTick - mind.ownerPrevTick).coerceAtLeast(1L).toDouble()
            val reach = OWNER_JUMP_BLOCKS * ticks
            // Example: samples 2 ticks apart allow 32 blocks; a 40-block jump while far behind
            // sets ownerJumped, and that displacement is kept out of the speed average.
            if (farBehind && dx * dx + dy * dy + dz * dz > reach * reach) {
                mind.ownerJumped = true
            } else {
                // Smoothed horizontal speed per tick
                mind.ownerSpeed = mind.ownerSpeed * 0.6 + sqrt(dx * dx + dz * dz) / ticks * 0.4
            }
        }
        // Forget a jump the moment the owner is close again
        if (!farBehind) mind.ownerJumped = false
        // Stored even after a jump, so the next tick measures from the new spot.
        mind.ownerPrevX = owner.x
        mind.ownerPrevY = owner.y
        mind.ownerPrevZ = owner.z
        // sampleTick lets the next tick know how many ticks the displacement spans when samples
        // were skipped.
        mind.ownerPrevTick = owner.sampleTick

        if (owner.flag(16)) {
            // While flag 16 is set there is no stop time; the first tick without it stamps one,
            // which attend uses to make a freshly stopped owner more interesting.
            mind.ownerStoppedAt = Double.NaN
        } else if (mind.ownerStoppedAt.isNaN()) {
            mind.ownerStoppedAt = now
        }

    }

    /**
     * True once the owner has sneaked for SIT_SECONDS without flag 16; observe resets
     * sneakingSince the moment either condition breaks.
     */
    private fun sitting(mind: PetMind, owner: PetOwner, now: Double): Boolean =
        !mind.sneakingSince.isNaN() && now - mind.sneakingSince >= SIT_SECONDS && !owner.flag(16)

    // --- The goal decision ----------------------------------------------------------------------------

    private fun choose(
        pet: PetManager.Pet, asset: PetAsset, owner: PetOwner, level: class_638,
        now: Double, time: Long, full: Boolean, keep: Boolean,
    ) {
        // Order of preference: urgent goals in URGENT order, then a crouch sit, then a fresh
        // hostile look, and then leisure, which runs only when the current goal can't continue.
        val mind = pet.body.mind
        val current = mind.goal

        for (goal in URGENT) {
            // Reaching the current goal while it can still run ends the search, so a goal later in
            // URGENT never displaces an earlier one that is still valid.
            if (goal == current && keep) return
            // A lower priority value outranks; any urgent goal may also replace a leisure goal or
            // one that has failed.
            val interrupts = goal.priority < current.priority || current.leisure || !keep
            if (interrupts && canUse(pet, goal, asset, owner, now, full)) {
                switchGoal(pet.body, goal, now)
                return
            }
        }

        // An owner crouching still long enough has the pet sit down; Shoulders never sit.
        if (full && asset.archetype != PetArchetype.Shoulder && sitting(mind, owner, now)) {
            // Runs even when keep is true, so a crouch can cut an ongoing leisure goal short.
            sitDown(pet.body, now, time)
            return
        }

        // A freshly sensed close hostile turns leisure into a look at it.
        val threat = mind.threat
        // The threat flag is consumed here whether or not it is acted on, so a threat arriving
        // during an urgent goal is dropped, not deferred.
        mind.threat = false
        // Needs the focus to still be kind 6, since Look steers toward the current focus.
        if (threat && full && current.leisure && current != PetGoal.Look && mind.focus.kind == 6) {
            switchGoal(pet.body, PetGoal.Look, now)
            // The look lasts 2 to 4.5 s, and the next eye-caught look waits a further 3 to 8 s
            // after it ends.
            mind.leisureUntil = now + 2.0 + mind.random(11, time) * 2.5
            mind.lookReadyAt = mind.leisureUntil + 3.0 + mind.random(12, time) * 5.0
            return
        }
        // A still-valid leisure goal is kept; only a finished one falls through to leisure.
        if (keep) return
        leisure(pet, asset, owner, level, now, time, full)
    }

    private fun sitDown(body: PetBody, now: Double, time: Long) {
        val mind = body.mind
        // The sit holds 6 to 12 s from now.
        val hold = now + 6.0 + mind.random(24, time) * 6.0
        // Already sitting: extend the hold instead of re-entering the goal.
        if (mind.goal == PetGoal.Idle && mind.ownerSit) {
            // Repeated calls while the owner keeps crouching only lengthen the hold, never shorten
            // it.
            mind.leisureUntil = kotlin.math.max(mind.leisureUntil, hold)
            return
        }
        // Step off Idle first so the switch below takes effect and resets the goal state.
        if (mind.goal == PetGoal.Idle) mind.goal = PetGoal.Rest
        switchGoal(body, PetGoal.Idle, now)
        // Set after switchGoal, which clears ownerSit.
        mind.ownerSit = true
        mind.leisureUntil = hold
    }

    /**
     * A no-op for the same goal, so callers that need a fresh start move the goal off first.
     * Otherwise every per-goal field is reset so no target, pause, action or sit leaks into the
     * new goal.
     */
    private fun switchGoal(body: PetBody, goal: PetGoal, now: Double) {
        val mind = body.mind
        if (mind.goal == goal) return
        mind.goal = goal
        mind.goalSince = now
        mind.hasTarget = false
        mind.perch = false
        mind.pauseUntil = Double.NaN
        mind.action = 0
        mind.sleeping = false
        mind.ownerSit = false
        mind.closing = false
        mind.clearWay()
        // Drops any route planned for the previous goal.
        mind.path.clear()
        // Play keeps its arrival state.
        if (goal != PetGoal.Play) body.arrived = false
    }

    /**
     * Entry checks for the urgent goals; every other goal passes here because leisure decides
     * among those itself.
     */
    private fun canUse(pet: PetManager.Pet, goal: PetGoal, asset: PetAsset, owner: PetOwner, now: Double, full: Boolean): Boolean {
        val body = pet.body
        val mind = body.mind
        val leash = asset.leashRadius
        val shoulder = asset.archetype == PetArchetype.Shoulder
        return when (goal) {
            // Shoulders ride the owner and never walk after them
            PetGoal.CatchUp -> !shoulder && !waitingForGlide(asset, owner, mind, full) && body.distance > leash * CATCH_UP_LEASHES
            // Needs a full tick, matching canContinue, so a reduced tick can't start React.
            PetGoal.React -> full && reacting(asset, owner, mind, now)
            // Play follows the directive alone, with no full-tick requirement.
            PetGoal.Play -> body.directive.active
            // Follow is held off while a crouch sit is still running, so the pet stays seated even
            // with the owner past follow range.
            PetGoal.Follow -> !shoulder && !holdingSit(mind, now) && body.distance > followStart(asset, mind, now)
            else -> true
        }
    }

    /** Still holding the sit the owner's crouch started. */
    private fun holdingSit(mind: PetMind, now: Double): Boolean =
        mind.ownerSit && mind.goal == PetGoal.Idle && now < mind.leisureUntil

    /**
     * Whether the current goal may keep running; false makes think re-choose at once.
     */
    private fun canContinue(pet: PetManager.Pet, asset: PetAsset, owner: PetOwner, now: Double, full: Boolean): Boolean {
        val body = pet.body
        val mind = body.mind
        return when (mind.goal) {
            // CatchUp ends at the follow-stop gap rather than its own threshold, so the pet runs
            // until close. Example: leash 3 starts it beyond 12 blocks and it runs until the gap
            // is within 2, or 1 after a hit.
            PetGoal.CatchUp -> !waitingForGlide(asset, owner, mind, full)
                && followGap(body, asset, owner) > followStop(mind, now)
                // A busy owner releases the catch-up once the pet is back within the follow distance
                && (!(owner.busy(now) && body.distance <= followStart(asset, mind, now)))
            PetGoal.React -> full && reacting(asset, owner, mind, now)
            PetGoal.Play -> body.directive.active
            PetGoal.Follow -> {
                // Keep following until within the stop distance
                followGap(body, asset, owner) > followStop(mind, now)
            }
            // Look also ends when attend clears the focus.
            PetGoal.Look -> full && now < mind.leisureUntil && mind.focus.kind != 0
            PetGoal.Wander -> full && now < mind.leisureUntil
            PetGoal.Idle -> full && now < mind.leisureUntil
            // Rest runs on its timer alone, so it survives non-full ticks.
            PetGoal.Rest -> now < mind.leisureUntil
        }
    }

    // A recent hit pulls the pet in closer: both follow distances are tightened.
    private fun closer(mind: PetMind, now: Double): Double = if (now < mind.closerUntil) CLOSER_FACTOR else 1.0
    /**
     * Example: leash 3 gives 6 blocks, or 3 within CLOSER_SECONDS of a hit; followStop likewise
     * drops from 2 to 1.
     */
    private fun followStart(asset: PetAsset, mind: PetMind, now: Double): Double = asset.leashRadius * FOLLOW_START_LEASHES * closer(mind, now)
    private fun followStop(mind: PetMind, now: Double): Double = FOLLOW_STOP * closer(mind, now)

    // A flier's follow anchor floats flyUp above the owner
    private fun followY(flying: Boolean, owner: PetOwner, mind: PetMind): Double = if (flying) owner.y + mind.flyUp else owner.y

    /**
     * Measured to the follow anchor; the last argument passes whether the pet is a non-flier to
     * PetSimulation.gap.
     */
    private fun followGap(body: PetBody, asset: PetAsset, owner: PetOwner): Double =
        PetSimulation.gap(owner.x - body.x, followY(asset.archetype == PetArchetype.Flying, owner, body.mind) - body.y, owner.z - body.z, asset.archetype != PetArchetype.Flying)

    // A walking pet waits while the owner glides instead of running after them
    private fun waitingForGlide(asset: PetAsset, owner: PetOwner, mind: PetMind, full: Boolean): Boolean {
        // Only Walking pets wait; fliers trail a glide and Shoulders ride it. glideWaiting keeps
        // the wait alive after flag 8 drops, until react ends it with a snap.
        if (!full || asset.archetype != PetArchetype.Walking) return false
        return owner.flag(8) || mind.glideWaiting
    }

    // The owner needs a reaction, or a non-Shoulder pet is waiting out a glide
    private fun reacting(asset: PetAsset, owner: PetOwner, mind: PetMind, now: Double): Boolean
        = ownerNeeds(asset, owner, mind, now) || asset.archetype != PetArchetype.Shoulder && mind.glideWaiting

    /**
     * A flinch, whose window observe opens, counts for every archetype.
     */
    private fun ownerNeeds(asset: PetAsset, owner: PetOwner, mind: PetMind, now: Double): Boolean =
        // A Shoulder reacts only to a flinch or flag 14; other pets also to a busy, battling or gliding owner
        if (asset.archetype == PetArchetype.Shoulder) {
            now < mind.flinchUntil || owner.flag(14)
        } else {
            now < mind.flinchUntil || owner.busy(now) || owner.flag(13) || owner.flag(8)
                || owner.flag(14)
        }

    // --- Awake leisure: rest, wander off, or change the subject ---------------------------------------

    private fun leisure(pet: PetManager.Pet, asset: PetAsset, owner: PetOwner, level: class_638, now: Double, time: Long, full: Boolean) {
        // Picks the next leisure goal in order: a look at the focus, a wander, an idle action or
        // sleep, and otherwise a short rest. calm is how long leisure goals have held since the
        // last urgent goal.
        val body = pet.body
        val mind = body.mind
        // A sleeper counts as calm long enough for idle actions, not for sleeping again
        if (mind.goal == PetGoal.Idle && mind.sleeping)
            // Example: however long it slept, calm reads exactly 20 s here, enough for an idle
            // action or a wander roll but below SLEEP_AFTER, so a sleeper wakes into something
            // else.
            mind.calmSince = now - IDLE_ACTIONS_AFTER
        val calm = now - mind.calmSince
        val shoulder = asset.archetype == PetArchetype.Shoulder

        // Something caught the pet's eye
        if (full && mind.focus.kind != 0 && now >= mind.lookReadyAt) {
            // lookReadyAt spaces these looks out so a steady focus doesn't pin the pet in Look.
            switchGoal(body, PetGoal.Look, now)
            mind.leisureUntil = now + 2.0 + mind.random(11, time) * 2.5
            mind.lookReadyAt = mind.leisureUntil + 3.0 + mind.random(12, time) * 5.0
            return
        }

        // After some calm, sometimes a short wander off and back; Shoulders don't wander.
        if (full && !shoulder && calm >= WANDER_AFTER && calm < SLEEP_AFTER && now >= mind.wanderReadyAt
            && mind.roll(43, time) < 0.3 && startWander(pet, asset, owner, level, now, time)) return

        if (full && calm >= IDLE_ACTIONS_AFTER) {
            if (mind.goal == PetGoal.Idle) mind.goal = PetGoal.Rest // so the switch below resets the goal state
            switchGoal(body, PetGoal.Idle, now)
            // A flier settles onto the ground below it
            if (asset.archetype == PetArchetype.Flying) groundBelow(body, asset, level)
            // The calm clock keeps running through Idle, so the pet sleeps once 60 s have passed
            // since the last non-leisure goal.
            if (calm >= SLEEP_AFTER) {
                mind.sleeping = true
                mind.action = 0
                // Sleeps for 90 to 180 s.
                mind.leisureUntil = now + 90.0 + mind.random(23, time) * 90.0
            } else {
                val roll = mind.random(21, time)
                mind.action = when {
                    roll < 0.35 -> ACTION_SIT
                    roll < 0.60 -> ACTION_LIE
                    roll < 0.85 -> ACTION_GROOM
                    else -> ACTION_YAWN
                }
                // 6-12 s seated, 8-16 s lying, 3-5 s groom, 2-3 s yawn
                val length = when (mind.action) {
                    ACTION_SIT -> 6.0 + mind.random(22, time) * 6.0
                    ACTION_LIE -> 8.0 + mind.random(22, time) * 8.0
                    ACTION_GROOM -> 3.0 + mind.random(22, time) * 2.0
                    else -> 2.0 + mind.random(22, time)
                }
                mind.leisureUntil = now + length
            }
            return
        }

        // A short rest before deciding again
        switchGoal(body, PetGoal.Rest, now)
        // Rests 1 to 3 s, then leisure runs again and may pick something else as calm grows.
        mind.leisureUntil = now + 1.0 + mind.random(31, time) * 2.0
    }

    /** Picks a target within the follow distance and walks there. False if nothing reachable was found. */
    private fun startWander(pet: PetManager.Pet, asset: PetAsset, owner: PetOwner, level: class_638, now: Double, time: Long): Boolean {
        // Samples up to six targets around the pet; the first to pass the reach, ground and hazard
        // checks becomes the Wander target.
        val body = pet.body
        val mind = body.mind
        // Example: leash 3 gives followStart 6, so targets must lie within 5 blocks of the owner
        // horizontally.
        val reach = followStart(asset, mind, now) - WANDER_MARGIN
        val halfWidth = PetSimulation.halfWidth(asset)
        val height = PetSimulation.height(asset)
        val flying = asset.archetype == PetArchetype.Flying
        // A flier sometimes heads for a perch instead of drifting at strolling height
        val perch = flying && mind.random(41, time) < 0.35
        repeat(6) { attempt ->
            val angle = mind.random(42L + attempt, time) * PI * 2.0
            // Each try lies 2 to 5 blocks from the pet at a random heading.
            val radius = 2.0 + mind.random(50L + attempt, time) * 3.0
            // Snapped to the centre of a block column.
            val x = floor(body.x + cos(angle) * radius) + 0.5
            val z = floor(body.z + sin(angle) * radius) + 0.5
            // Keep the target within reach of the owner, measured horizontally
            val fx = x - owner.x
            val fz = z - owner.z
            if (fx * fx + fz * fz > reach * reach) return@repeat
            // Search for ground near the owner's height
            val top = owner.y + if (perch) 4.0 else 2.0
            // Searches for a surface from the top above down to three blocks below the owner; NaN
            // means none.
            val ground = PetCollision.surface(level, x, z, halfWidth, height, top, owner.y - 3.0)
            if (ground.isNaN()) return@repeat
            val hazard = PetCollision.hazard(level, x, ground, z, halfWidth, height)
            // Hazard 2 rules a spot out for every pet, hazard 1 only for non-fliers.
            if (hazard == 2 || hazard == 1 && !flying) return@repeat
            // A drifting flier aims 1 to 3 blocks above the ground; perching fliers and ground
            // pets aim at the surface.
            val y = if (flying && !perch) ground + 1.0 + mind.random(60L + attempt, time) * 2.0 else ground
            switchGoal(body, PetGoal.Wander, now)
            mind.hasTarget = true
            mind.perch = perch
            mind.targetX = x
            mind.targetY = y
            mind.targetZ = z
            // Caps the walk plus pause at 16 s; wander extends it if the pause ends later.
            mind.leisureUntil = now + 16.0
            // Sometimes the pet keeps looking at its focus for a moment while it strolls
            mind.gazeUntil = if (mind.random(44, time) < 0.4) now + 1.5 + mind.random(45, time) * 2.0 else 0.0
            return true
        }
        // All six tries failed.
        mind.wanderReadyAt = now + 1.0 // nothing reachable; try again shortly
        return false
    }

    /** Targets the safe ground right below the pet, if there is any. */
    private fun groundBelow(body: PetBody, asset: PetAsset, level: class_638) {
        val mind = body.mind
        val halfWidth = PetSimulation.halfWidth(asset)
        val height = PetSimulation.height(asset)
        // Searches from the pet's own height down three blocks.
        val ground = PetCollision.surface(level, body.x, body.z, halfWidth, height, body.y, body.y - 3.0)
        // hasTarget stays false, so idle won't move the flier, unless the ground is found and
        // hazard-free.
        if (ground.isNaN() || PetCollision.hazard(level, body.x, ground, body.z, halfWidth, height) != 0) return
        mind.hasTarget = true
        mind.targetX = body.x
        mind.targetY = ground
        mind.targetZ = body.z
    }

    // --- Paths ------------------------------------------------------------------------------------------

    internal fun catchUp(body: PetBody, leash: Double, flying: Boolean, owner: PetOwner, now: Double, steer: PetSteer) {
        // Steers straight at the follow anchor at a pace tied to the owner's speed, looking at
        // them.
        val mind = body.mind
        // A teleported owner is snapped to rather than run after
        if (mind.ownerJumped && now >= mind.snapRetryAt) {
            // The steer stays reset, so the pet doesn't move this tick; the snap is only asked for
            // once now reaches snapRetryAt.
            mind.snapNow = true
            return
        }
        // Fliers and pets far behind sprint; the rest run
        val base = if (flying || body.distance > leash * SPRINT_LEASHES) SPRINT else RUN
        // Example: an owner moving 0.3 per tick gives min(0.39, 0.9) = 0.39, above RUN, so the pet
        // is asked for 0.39.
        steer.go(owner.x, followY(flying, owner, mind), owner.z, pace(base, mind, CATCH_UP_PACE), followStop(mind, now), true)
        lookAtOwner(owner, steer)
    }

    /**
     * Handles one reaction case per tick in fixed order: glide end, glide, Shoulder, battle,
     * flinch or flag 14, busy owner.
     */
    private fun react(body: PetBody, asset: PetAsset, owner: PetOwner, level: class_638, now: Double, steer: PetSteer) {
        val mind = body.mind
        val flying = asset.archetype == PetArchetype.Flying
        // Side axis from the owner's body yaw
        val yaw = Math.toRadians(owner.bodyYaw.toDouble())
        // (cos, sin) of the body yaw is perpendicular to the facing (-sin, cos), so it points to
        // one side of the owner.
        val leftX = cos(yaw)
        val leftZ = sin(yaw)
        val gliding = owner.flag(8)
        // The glide is over: snap to the owner
        if (mind.glideWaiting && !gliding) {
            mind.glideWaiting = false
            // A walker that waited out a glide is snapped to the owner instead of catching up over
            // the distance.
            mind.snapNow = true
        } else if (gliding) {
            // The slipstream spot is (sin, -cos) times 1.6 from the owner, the reverse of the
            // facing, so it trails directly behind.
            if (flying) {
                // Fly along behind and above the gliding owner, facing their way
                steer.go(
                    owner.x + sin(yaw) * SLIPSTREAM_BEHIND,
                    owner.y + SLIPSTREAM_HEIGHT, owner.z - cos(yaw) * SLIPSTREAM_BEHIND,
                    0.63, FLY,
                    false,
                )
                steer.faceYaw = owner.bodyYaw
            } else {
                // Wait for the glide to end
                mind.glideWaiting = true
                lookAtOwner(owner, steer)
            }
        } else if (asset.archetype == PetArchetype.Shoulder) {
            lookAtOwner(owner, steer)
        } else if (owner.flag(13)) {
            // Battle: stand beside the owner, facing their way
            val x = owner.x + leftX * 0.9
            val z = owner.z + leftZ * 0.9
            // Battle spot is 0.9 blocks to the side, raised 0.3 for fliers.
            steer.go(x, owner.y + if (flying) 0.3 else 0.0, z, WALK, RUN, true)
            steer.faceYaw = owner.bodyYaw
        } else if (now < mind.flinchUntil || owner.flag(14)) {
            lookAtOwner(owner, steer)
        } else if (owner.busy(now)) {
            // A busy owner: get out of the way
            stayClear(body, asset, owner, level, now, steer)
        }
    }

    /**
     * Keeps the pet out of a busy owner's way: while in the owner's gaze it sidesteps, otherwise it
     * holds a clear spot beside the owner, walking there only once it has fallen too far behind.
     */
    private fun stayClear(body: PetBody, asset: PetAsset, owner: PetOwner, level: class_638, now: Double, steer: PetSteer) {
        val mind = body.mind
        val flying = asset.archetype == PetArchetype.Flying
        val dx = body.x - owner.x
        val dz = body.z - owner.z
        // The side is refreshed every tick, and followLook eases the yaw the clear spot is
        // measured from.
        pickSide(mind, owner, dx, dz)
        followLook(mind, owner)

        // Fliers hover closest; a fighting owner gets the widest berth.
        val radius = when {
            flying -> CLEAR_FLY_RADIUS
            owner.inCombat(now) -> CLEAR_COMBAT_RADIUS
            else -> CLEAR_RADIUS
        }

        // Re-pick the sidestep and clear offsets every few ticks
        if (PetTimers.due(body.ticks, mind.clearAt, 5)) {
            // Both offsets probe the world for ground, so they are cached on the mind between
            // refreshes.
            mind.clearAt = body.ticks
            // The sidestep keeps the pet's current distance, clamped: with radius 2.8, a pet 1
            // block away steps out at 1.8 and one 4 away at 2.8.
            val reach = sqrt(dx * dx + dz * dz).coerceIn(minOf(CLEAR_MIN, radius), radius)
            // The sidestep uses the live head yaw, so it escapes where the owner looks now; the
            // clear spot uses the eased wayYaw so it doesn't swing with every glance.
            mind.escapeOffset = clearOffset(level, asset, owner, owner.headYaw, mind.waySide, reach, WAY_ESCAPE, WAY_ESCAPE_WIDE)
            mind.clearOffset = clearOffset(level, asset, owner, mind.wayYaw, mind.waySide, radius, CLEAR_ANGLE, CLEAR_ANGLE_WIDE)
        }

        val y = if (flying) owner.y + mind.flyUp + bob(body) else owner.y
        // Passes the pet's collision size so the gaze test covers its whole body.
        val inside = inWay(body, owner, PetSimulation.halfWidth(asset), PetSimulation.height(asset), now)
        if (inside) {
            // Escaping cancels any closing walk, so after leaving the gaze a grounded pet waits
            // again until it falls behind.
            mind.closing = false
            // Sidestep out of the owner's gaze
            if (!mind.escapeOffset.isNaN()) {
                val reach = sqrt(dx * dx + dz * dz).coerceIn(minOf(CLEAR_MIN, radius), radius)
                // The spot lies at (-sin, cos) of the yaw, the same convention as the owner's look
                // vector.
                val yaw = Math.toRadians(owner.headYaw + mind.escapeOffset)
                steer.go(
                    owner.x - sin(yaw) * reach, y, owner.z + cos(yaw) * reach,
                    RUN, CLEAR_STOP, !flying,
                )
            }
        } else if (!mind.clearOffset.isNaN()) {
            val yaw = Math.toRadians(mind.wayYaw + mind.clearOffset)
            val x = owner.x - sin(yaw) * radius
            val z = owner.z + cos(yaw) * radius
            if (flying) { 
                // Fliers move to the clear spot at once.
                steer.go(x, y, z, RUN, CLEAR_STOP, false)
            } else {
                // A grounded pet walks to the clear spot only once it has fallen far enough behind,
                // and keeps walking until it arrives
                val ox = x - body.x
                val oz = z - body.z
                // 0.36 is CLEAR_ARRIVED squared: the walk ends within 0.6 blocks.
                if (mind.closing && ox * ox + oz * oz <= 0.36) mind.closing = false
                // Example: leash 2 and radius 2 give start = max(2, 3) = 3 blocks, so a pet 2.5
                // blocks from the anchor stays put.
                val start = maxOf(asset.leashRadius * COMBAT_START_LEASHES, radius + CLEAR_SLACK)
                if (!mind.closing && followGap(body, asset, owner) > start) mind.closing = true
                if (mind.closing) steer.go(x, y, z, WALK, RUN, true)
            }
        }

        // Watch a hostile focus; otherwise a flier looks ahead and a ground pet at the owner
        val focus = mind.focus
        // A hostile focus outranks looking at the owner.
        if (focus.kind == 6) steer.look(focus.x, focus.y, focus.z)
        else if (flying) lookAhead(body, owner, steer)
        else lookAtOwner(owner, steer)
    }

    /**
     * relative is the pet's bearing from the owner minus the head yaw, wrapped to -180..180. The
     * side is re-read only between 20 and 160 degrees either way, so near dead ahead or behind the
     * last side stays.
     */
    private fun pickSide(mind: PetMind, owner: PetOwner, dx: Double, dz: Double) {
        if (dx * dx + dz * dz > SIDE_EPSILON) {
            val relative = PetSimulation.wrapDegrees(Math.toDegrees(atan2(-dx, dz)).toFloat() - owner.headYaw)
            if (abs(relative) > WAY_SIDE_DEADZONE && abs(relative) < 180f - WAY_SIDE_DEADZONE) {
                mind.waySide = if (relative > 0f) 1.0 else -1.0
            }
        }
        // With no side readable on first use, a fixed coin flip from the pet's seed picks one, so
        // each pet favours its side consistently.
        if (mind.waySide == 0.0) mind.waySide = if (PetMind.unit(mind.seed, WAY_SIDE_SALT) < 0.5) -1.0 else 1.0
    }

    private fun followLook(mind: PetMind, owner: PetOwner) {
        val yaw = mind.wayYaw
        // Example: wayYaw 0 and head 90 ease by 18 degrees; head 180 would ask 36 and is capped at
        // 20.
        mind.wayYaw = if (yaw.isNaN()) owner.headYaw
        else PetSimulation.wrapDegrees(yaw + (PetSimulation.wrapDegrees(owner.headYaw - yaw) * WAY_YAW_EASE).coerceIn(-WAY_YAW_TURN, WAY_YAW_TURN))
    }

    /**
     * A clearance angle (owner-relative, degrees from [yaw]) whose spot at [radius] is standable, or NaN
     * when every try is blocked. A flier takes the near angle on its side without checking.
     */
    private fun clearOffset(level: class_638, asset: PetAsset, owner: PetOwner, yaw: Float, side: Double, radius: Double, near: Double, wide: Double): Double {
        // Fliers skip the ground check.
        if (asset.archetype == PetArchetype.Flying) return side * near
        // Near then wide on the chosen side, then the same on the other side
        repeat(CLEAR_TRIES) { attempt ->
            val offset = (if (attempt % 2 == 0) near else wide) * (if (attempt < 2) side else -side)
            // Tries near then wide on the chosen side, then near then wide on the other. Example
            // with side 1 and CLEAR_ANGLE: 130, 95, -130, -95.
            val angle = Math.toRadians(yaw + offset)
            if (standable(level, asset, owner.x - sin(angle) * radius, owner.y, owner.z + cos(angle) * radius)) return offset
        }
        // NaN makes stayClear skip that movement.
        return Double.NaN
    }

    /** Whether there is ground near [y] at this spot that isn't the worst kind of hazard. */
    private fun standable(level: class_638, asset: PetAsset, x: Double, y: Double, z: Double): Boolean {
        val halfWidth = PetSimulation.halfWidth(asset)
        val height = PetSimulation.height(asset)
        // Looks for ground from 1.1 above the owner's feet to 3 below, so steps up and short drops
        // count.
        val ground = PetCollision.surface(level, x, z, halfWidth, height, y + 1.1, y - 3.0)
        return !ground.isNaN() && PetCollision.hazard(level, x, ground, z, halfWidth, height) != 2
    }

    /**
     * Whether the pet stands in the owner's gaze: within [WAY_CONE] (or [WAY_CONE_EXIT] to leave) for at
     * least [WAY_SETTLE_SECONDS], so a passing glance doesn't count.
     */
    internal fun inWay(body: PetBody, owner: PetOwner, halfWidth: Double, height: Double, now: Double): Boolean {
        val mind = body.mind
        val angle = sightAngle(body, owner, halfWidth, height)
        // Entry needs under 40 degrees, but once inside the pet counts as inside until past 52.
        val inside = angle < if (mind.wayInside) WAY_CONE_EXIT else WAY_CONE
        if (!inside) {
            mind.wayInside = false
            mind.wayEnteredAt = Double.NaN
            return false
        }
        if (mind.wayInside) return true
        // The entry time is kept across ticks, so the settle period runs from the first tick
        // inside.
        if (mind.wayEnteredAt.isNaN()) mind.wayEnteredAt = now
        // Example: entering at t = 10.0 reports false until t = 10.25.
        mind.wayInside = now - mind.wayEnteredAt >= WAY_SETTLE_SECONDS
        return mind.wayInside
    }

    /** The angle between the owner's gaze and the pet's nearest point, 0 when the sightline touches it. */
    private fun sightAngle(body: PetBody, owner: PetOwner, halfWidth: Double, height: Double): Double {
        val tx = body.x - owner.x
        // Measures from the owner's eye to the middle of the pet's height.
        val ty = body.y + height * 0.5 - owner.y - owner.eyeHeight
        val tz = body.z - owner.z
        val distance = sqrt(tx * tx + ty * ty + tz * tz)
        // 180 puts anything beyond 10 blocks outside every cone.
        if (distance > WAY_REACH) return 180.0
        // Shrink the angle by the pet's angular size
        val size = max(halfWidth, height * 0.5)
        // An eye inside the pet's radius counts as looking straight at it.
        if (distance <= size) return 0.0
        val yaw = Math.toRadians(owner.headYaw.toDouble())
        val pitch = Math.toRadians(owner.pitch.toDouble())
        // Unit look vector from yaw and pitch in degrees.
        val lookX = -sin(yaw) * cos(pitch)
        val lookY = -sin(pitch)
        val lookZ = cos(yaw) * cos(pitch)
        // Cosine of the angle between the look and the pet direction, clamped so rounding can't
        // push acos out of range.
        val along = ((lookX * tx + lookY * ty + lookZ * tz) / distance).coerceIn(-1.0, 1.0)
        // Subtracts the half-angle the pet spans: at 4 blocks with size 0.5 that is about 7.2
        // degrees, so a pet 45 degrees off the gaze reads about 37.8 and counts as in the way.
        return Math.toDegrees(acos(along) - asin(min(1.0, size / distance)))
    }

    /**
     * Drives the pet through its directive: approach the mark until the directive starts, then act
     * out the interaction. body.arrived reports whether the pet is at its mark.
     */
    private fun play(pet: PetManager.Pet, asset: PetAsset, now: Double, steer: PetSteer) {
        val body = pet.body
        val directive = body.directive
        val partner = directive.partner
        if (partner != null && partner.present) {
            // Watch the play partner
            steer.look(partner.body.x, partner.body.y + 0.3, partner.body.z)
        }

        // A Shoulder plays where it is
        if (asset.archetype == PetArchetype.Shoulder) {
            body.arrived = true
            return
        }

        val flying = asset.archetype == PetArchetype.Flying
        // Until the directive starts, arrived is recomputed each tick from holdMark.
        if (!directive.started) {
            // Approach the play mark first
            body.arrived = holdMark(body, directive, flying, steer)
            // Returns before the interaction, so a pet never acts out one that hasn't started.
            return
        }

        val elapsed = now - directive.startedAt
        when (directive.interaction) {
            // The leading pet circles; the other faces its mark
            PetInteraction.Follow -> if (directive.authored || directive.role != 0) {
                steer.faceYaw = directive.faceYaw
            } else {
                // The orbit angle grows 1.8 radians per second from the directive's phase.
                val angle = directive.circlePhase + elapsed * FOLLOW_CIRCLE_SPEED
                steer.go(
                    directive.circleX + cos(angle) * directive.circleRadius, directive.markY,
                    directive.circleZ + sin(angle) * directive.circleRadius,
                    0.25220000000000004, 0.05, false,
                )
            }

            // The roles swap on each beat: the chaser runs at its partner, the runner circles
            PetInteraction.Chase -> if (directive.authored) {
                steer.faceYaw = directive.faceYaw
            } else {
                // Example: at 9 s elapsed floor(9 / 4) = 2, even, so runner is 0; role 0 circles
                // and role 1 chases until 12 s.
                val runner = (floor(elapsed / CHASE_SWAP_SECONDS).toLong() and 1L).toInt()
                if (directive.role != runner && partner != null && partner.present) {
                    // Without a present partner the chaser circles instead.
                    steer.go(partner.body.x, partner.body.y, partner.body.z, 0.276, CHASER_GAP, false)
                } else {
                    // Circle at RUN speed: angular speed in radians per second
                    val omega = RUN / directive.circleRadius * TICKS_PER_SECOND
                    // Example: RUN 0.30 on a 2-block circle gives 3 radians per second, which spin
                    // multiplies.
                    val angle = directive.circlePhase + directive.spin * elapsed * omega
                    // Fliers circle a block above the mark, bobbing.
                    val lift = if (flying) 1.0 + bob(body) else 0.0
                    steer.go(
                        directive.circleX + cos(angle) * directive.circleRadius, directive.markY + lift,
                        directive.circleZ + sin(angle) * directive.circleRadius,
                        RUN, 0.05, false,
                    )
                }
            }

            PetInteraction.Play -> {
                steer.faceYaw = directive.faceYaw
                // Authored directives face the mark without hopping.
                if (!directive.authored) hop(body, flying, directive, elapsed, steer)
            }

            PetInteraction.Greet -> holdMark(body, directive, flying, steer)

            else -> steer.faceYaw = directive.faceYaw
        }
    }

    /** Walks to (flyers drift to) the play mark and holds there; true once close enough. */
    internal fun holdMark(body: PetBody, directive: PetDirective, flying: Boolean, steer: PetSteer): Boolean {
        val dx = directive.markX - body.x
        val dy = directive.markY - body.y
        val dz = directive.markZ - body.z
        // Fliers measure arrival in 3D; walkers need 0.35 horizontally and at most 0.5 vertically.
        val arrived = if (flying) dx * dx + dy * dy + dz * dz <= MARK_ARRIVED * MARK_ARRIVED
        else dx * dx + dz * dz <= MARK_ARRIVED * MARK_ARRIVED && abs(dy) <= 0.5
        if (arrived) steer.faceYaw = directive.faceYaw
        else {
            steer.go(directive.markX, directive.markY, directive.markZ, 0.2328, 0.15, true)
            // climb is requested whenever the mark isn't reached yet.
            steer.climb = true
        }
        return arrived
    }

    /** Play hops: a flier bobs over its mark, a grounded pet hops once per beat. */
    private fun hop(body: PetBody, flying: Boolean, directive: PetDirective, elapsed: Double, steer: PetSteer) {
        val beat = elapsed / HOP_SECONDS
        if (flying) {
            // Example: beat 0.5 (0.4 s) gives the full 0.4 lift, and each whole beat returns to
            // the mark height.
            val lift = abs(sin(beat * PI)) * HOP_LIFT
            steer.go(directive.markX, directive.markY + lift, directive.markZ, FLY, 0.02, false)
            steer.faceYaw = directive.faceYaw
            return
        }
        // Hop when the beat boundary was crossed since the previous tick
        val previous = (elapsed - 0.05) / HOP_SECONDS
        // 0.05 s is one tick at 20 ticks per second. Example: elapsed 0.8 gives beat 1.0 and
        // previous 0.9375; the floors differ, so the pet hops once.
        if (elapsed >= 0.0 && floor(beat) != floor(previous)) steer.hop = true
    }

    // --- Follow and look-at ---------------------------------------------------------------------------

    internal fun follow(body: PetBody, flying: Boolean, owner: PetOwner, now: Double, steer: PetSteer) {
        val mind = body.mind
        val base = if (flying) FLY else WALK
        // Example: an owner moving 0.1 per tick gives 0.11, below WALK, so the pace stays 0.194.
        steer.go(owner.x, followY(flying, owner, mind), owner.z, pace(base, mind, FOLLOW_PACE), followStop(mind, now), true)
        lookAtOwner(owner, steer)
    }

    /** A pace at `factor` × the owner's measured speed, floored at the base gait and capped. */
    private fun pace(base: Double, mind: PetMind, factor: Double): Double =
        max(base, min(mind.ownerSpeed * factor, MAX_PACE))

    /**
     * Looks at the focus and, for a Walking pet, backs away from a hostile closer than BACK_AWAY.
     */
    private fun look(body: PetBody, asset: PetAsset, owner: PetOwner, steer: PetSteer) {
        val mind = body.mind
        val focus = mind.focus
        steer.look(focus.x, focus.y, focus.z)
        // A walking pet steps back from a close hostile (kind 6)
        if (focus.kind == 6 && asset.archetype == PetArchetype.Walking) {
            val dx = body.x - focus.x
            val dz = body.z - focus.z
            val distance = sqrt(dx * dx + dz * dz)
            // A hostile at the pet's own spot gives no direction to back away in, so nothing
            // moves.
            if (distance >= BACK_AWAY || distance < 0.001) return
            var tx = body.x + dx / distance * BACK_AWAY_STEP
            var tz = body.z + dz / distance * BACK_AWAY_STEP
            // Stepping back must not leave the owner's reach: pull back to it
            val ox = tx - owner.x
            val oz = tz - owner.z
            // Example: leash 3 gives reach 5; a step ending 6.2 blocks from the owner is pulled in
            // along the same ray to 5.
            val reach = followStart(asset, mind, body.lastTick) - WANDER_MARGIN
            val fromOwner = sqrt(ox * ox + oz * oz)
            if (fromOwner > reach) {
                tx = owner.x + ox / fromOwner * reach
                tz = owner.z + oz / fromOwner * reach
            }
            steer.go(tx, body.y, tz, WALK, RUN, false)
            steer.faceYaw = Float.NaN
        }
    }

    /**
     * Two phases keyed by pauseUntil: NaN while walking to the target, then a timed pause whose
     * end sets leisureUntil to now so canContinue lets leisure choose again.
     */
    private fun wander(body: PetBody, asset: PetAsset, now: Double, time: Long, steer: PetSteer) {
        val mind = body.mind
        // Walk to the target, then pause there for a while
        if (mind.pauseUntil.isNaN()) {
            val dx = mind.targetX - body.x
            val dy = mind.targetY - body.y
            val dz = mind.targetZ - body.z
            // Arrived within 0.5 blocks horizontally; fliers also need to be within 0.3
            // vertically.
            val close = dx * dx + dz * dz < 0.5 * 0.5 && (asset.archetype != PetArchetype.Flying || dy * dy < 0.09)
            // After 10 s or a failed path the pet gives up and pauses where it stands.
            val stuck = now - mind.goalSince > 10.0 || mind.path.state == PetPath.State.Failed
            if (!close && !stuck) {
                val speed = if (asset.archetype == PetArchetype.Flying) 0.1488 else STROLL
                steer.go(mind.targetX, mind.targetY, mind.targetZ, speed, 0.15, true)
                // Landing is asked for only on a perch walk.
                steer.land = mind.perch
                val focus = mind.focus
                if (now < mind.gazeUntil && focus.kind != 0) steer.look(focus.x, focus.y, focus.z)
                return
            }
            val roll = mind.random(81, time)
            // Perch pauses last 5 to 12 s, others 2 to 6 s.
            mind.pauseUntil = now + if (mind.perch) 5.0 + mind.random(82, time) * 7.0 else 2.0 + mind.random(82, time) * 4.0
            // A flier that reached its perch settles there; a grounded pet may sniff or sit
            mind.action = when {
                // A perch counts only when actually reached; a flier that gave up just pauses with
                // no action.
                mind.perch && close -> ACTION_PERCH
                asset.archetype == PetArchetype.Flying -> 0
                roll < 0.45 -> ACTION_SNIFF
                roll < 0.65 -> ACTION_SIT
                else -> 0
            }
            // Keeps canContinue true through the whole pause, with one tick to spare, so the end
            // branch below runs before the goal lapses.
            mind.leisureUntil = maxOf(mind.leisureUntil, mind.pauseUntil + 0.05)
        }
        if (now >= mind.pauseUntil) {
            // The pause is done: end the goal and wait a while before wandering again
            mind.leisureUntil = now
            // Long-calm pets wait 8 to 20 s before wandering again, others 1 to 4 s.
            mind.wanderReadyAt = now + if (now - mind.calmSince >= IDLE_ACTIONS_AFTER) 8.0 + mind.random(83, time) * 12.0 else 1.0 + mind.random(83, time) * 3.0
            return
        }
        // Hold the perch
        if (mind.action == ACTION_PERCH) {
            // Holds the perch spot with a stop distance of 0.
            steer.go(mind.targetX, mind.targetY, mind.targetZ, STROLL, 0.0, false)
            steer.land = true
        }
        // Sniffing keeps the head with the body
        if (mind.action == ACTION_SNIFF) steer.glanceYaw = body.yaw
    }

    /**
     * Keeps the idle pose: watches the crouching owner, settles a sitting, lying or sleeping pet
     * on its target, and otherwise watches the focus.
     */
    private fun idle(body: PetBody, owner: PetOwner, now: Double, steer: PetSteer) {
        val mind = body.mind
        // Sitting for the owner: watch them while they still crouch
        if (mind.ownerSit) {
            // Once the owner stops crouching the pet keeps sitting until leisureUntil but stops
            // watching, and glance may take the head.
            if (sitting(mind, owner, now)) lookAtOwner(owner, steer)
            return
        }
        // In Idle, hasTarget comes only from groundBelow, so this lowers a flier to the ground
        // under it.
        if (mind.hasTarget && (mind.sleeping || mind.action == ACTION_LIE || mind.action == ACTION_SIT)) {
            steer.go(mind.targetX, mind.targetY, mind.targetZ, STROLL, 0.0, false)
            steer.land = true
        }
        if (mind.sleeping) {
            // Asleep: the head stays with the body
            steer.glanceYaw = body.yaw
            return
        }
        val focus = mind.focus
        // Grooming and yawning keep the head with the body
        if (focus.kind != 0 && mind.action != ACTION_GROOM && mind.action != ACTION_YAWN)
            // Setting glanceYaw to the body yaw also keeps glance from taking the head this tick.
            steer.look(focus.x, focus.y, focus.z)
        else steer.glanceYaw = body.yaw
    }

    // --- Gaze -----------------------------------------------------------------------------------------

    private fun glance(body: PetBody, mind: PetMind, now: Double, time: Long, steer: PetSteer) {
        // Moving pets don't glance around
        if (body.gait || steer.moving) {
            // Stopping pushes the next glance at least 2 s out, so a pet doesn't glance the
            // instant it halts.
            mind.glanceYaw = Float.NaN
            mind.glanceNext = maxOf(mind.glanceNext, now + 2.0)
            return
        }
        // A glance holds for a moment, then the next waits a few seconds
        if (!mind.glanceYaw.isNaN() && now >= mind.glanceUntil) {
            mind.glanceYaw = Float.NaN
            // The next glance waits 2 to 8 s.
            mind.glanceNext = now + 2.0 + mind.roll(93, time) * 6.0
        }
        if (mind.glanceYaw.isNaN() && now >= mind.glanceNext) {
            // Any yaw in -180..180, held 1 to 2 s.
            mind.glanceYaw = (mind.roll(94, time) * 360.0 - 180.0).toFloat()
            mind.glanceUntil = now + 1.0 + mind.roll(95, time) * 1.0
        }
        if (!mind.glanceYaw.isNaN()) steer.glanceYaw = mind.glanceYaw
    }

    // --- What the pet notices -------------------------------------------------------------------------

    private fun attend(
        pet: PetManager.Pet, mind: PetMind, owner: PetOwner, level: class_638,
        now: Double, time: Long, pets: List<PetManager.Pet>,
    ) {
        // Updates the focus every tick and rescans every SCAN_TICKS ticks. A rescan fills the
        // fixed mind.sights buffer with world sights from PetSenses, then nearby pets, then the
        // owner, and picks the best-scoring sight unless a held focus still stands.
        val body = pet.body
        val focus = mind.focus

        // Sight kinds: 0 none, 1 owner, 3 another pet, 6 hostile
        if (focus.kind == 1) {
            // An owner focus is refreshed from the snapshot each tick; other kinds rely on
            // PetSenses.track.
            focus.x = owner.x
            focus.y = owner.y + owner.eyeHeight
            focus.z = owner.z
        } else if (focus.kind != 0 && !PetSenses.track(focus)) {
            focus.clear() // its entity is gone
        }
        // Drop a focus that has gone too far away
        if (focus.kind != 0 && distanceSq(body, focus) > 96.0) focus.clear()

        // Everything below runs only on scan ticks.
        if (body.ticks < mind.nextScan) return
        mind.nextScan = body.ticks + SCAN_TICKS

        // scan returns how many sights it wrote; the buffer is filled on from that index.
        var count = PetSenses.scan(level, body.x, body.y, body.z, LOOK_RADIUS, pet.owner, mind.sights)
        // Other pets nearby are sights too
        val size = pets.size
        for (i in 0 until size) {
            if (count >= mind.sights.size) break
            val other = pets[i]
            if (other === pet || !other.present || other.asset == null) continue
            val dx = other.body.x - body.x
            val dz = other.body.z - body.z
            // Other pets count within 8 blocks horizontally.
            if (dx * dx + dz * dz > 8.0 * 8.0) continue
            val sight = mind.sights[count++]
            sight.clear()
            sight.kind = 3
            sight.pet = other
            PetSenses.track(sight)
        }

        // The owner is always a sight when there is room
        if (count < mind.sights.size) {
            // Placed last, so with a full buffer the owner is left out of that scan.
            val sight = mind.sights[count++]
            sight.clear()
            sight.kind = 1
            sight.x = owner.x
            sight.y = owner.y + owner.eyeHeight
            sight.z = owner.z
        }
        // Records how much of the buffer this scan filled.
        mind.sightCount = count

        // A close hostile raises the alarm
        var alarm = false
        for (i in 0 until count) {
            val sight = mind.sights[i]
            // Within 5 blocks in 3D.
            if (sight.kind == 6 && distanceSq(body, sight) < HOSTILE_ALERT * HOSTILE_ALERT) alarm = true
        }
        // The threat flag fires only on the alarm's rising edge
        val fresh = alarm && !mind.alarmed
        // Stored every scan, so fresh is true only on the first scan that finds a hostile close.
        mind.alarmed = alarm

        // A held focus stands until its time is up...
        if (now < mind.focusUntil && focus.kind != 0) {
            // ...unless an alarm outranks it
            if (!alarm || focus.kind == 6) {
                // A held hostile focus still passes a fresh alarm on as a threat.
                if (fresh && focus.kind == 6) mind.threat = true
                return
            }
        }

        // Otherwise score what is near: an alarm leaves only hostiles; nearer sights score higher,
        // plus some noise
        var best = -1
        // A sight must score above 0.5 to be chosen.
        var bestScore = 0.5
        for (i in 0 until count) {
            val sight = mind.sights[i]
            if (alarm && sight.kind != 6) continue
            val distance = sqrt(distanceSq(body, sight))
            val d = when (sight.kind) {
                // An owner who stopped less than 3 s ago scores 6 instead of 1.5.
                1 -> if (!mind.ownerStoppedAt.isNaN() && now - mind.ownerStoppedAt < OWNER_STOPPED_INTEREST) 6.0 else 1.5
                2 -> if (distance < CLOSE_PLAYER) 5.0 else 2.5
                3 -> 3.0
                4 -> 3.5
                6 -> 5.5
                else -> 2.0
            }
            val base = d
            // Example: a hostile 3 blocks away scores 5.5 - 0.75 = 4.75 plus up to 2 noise, while
            // the owner 4 blocks away scores 0.5 plus noise, so the owner wins only when nothing
            // else is near.
            val score = base - distance * 0.25 + mind.random(100L + i, time) * 2.0
            if (score > bestScore) { bestScore = score; best = i }
        }

        // Nothing scored above 0.5, so the focus is cleared.
        if (best < 0) {
            focus.clear()
            return
        }
        focus.copy(mind.sights[best])
        // How long the eye holds on something
        mind.focusUntil = now + 2.0 + mind.random(120, time) * 3.0
        // threat is raised only when the new focus is the hostile; choose then turns it into a
        // Look.
        if (fresh && focus.kind == 6) mind.threat = true
    }

    // --- Shared helpers -------------------------------------------------------------------------------

    private fun bob(body: PetBody): Double =
        sin((body.ticks + body.phase * FLY_BOB_PERIOD) / FLY_BOB_PERIOD * 2.0 * PI) * FLY_BOB_HEIGHT

    private fun lookAtOwner(owner: PetOwner, steer: PetSteer) {
        // Aims at eye height rather than the feet.
        steer.look(owner.x, owner.y + owner.eyeHeight, owner.z)
    }

    /** A moving pet looks along its body; a still one looks at the owner. */
    private fun lookAhead(body: PetBody, owner: PetOwner, steer: PetSteer) {
        // A moving pet's head follows its body yaw.
        if (body.gait) steer.glanceYaw = body.yaw else lookAtOwner(owner, steer)
    }

    /**
     * Full 3D squared distance; attend drops a focus beyond 96, about 9.8 blocks.
     */
    private fun distanceSq(body: PetBody, sight: PetSight): Double {
        val dx = sight.x - body.x
        val dy = sight.y - body.y
        val dz = sight.z - body.z
        return dx * dx + dy * dy + dz * dz
    }

}
