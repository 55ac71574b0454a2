package org.melmevik.polyplus.client.lobby

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_94584382

/**
 * The avatar running in to its resting spot. It runs the route, speeding up out of a stand and braking toward its end, and walks up low steps on the way.
 * A lip too high to step is hopped, or wound up for and jumped to the block past it, when there is room overhead; otherwise the avatar stops short of it.
 * Once the route runs out it walks onto the resting spot and turns to the resting yaw before the run counts as arrived.
 */
internal class RunIn(
    start: Long,
    private val level: C_34399650,
    private val route: LobbyRoute,
    private val turning: Boolean = false,
) : LobbyMotion(start) {
    /** How far along the route the avatar has got so far. */
    private var travelled = 0.0
    /** The avatar's running speed, so it accelerates out of a stand and brakes toward the end of the route instead of starting and stopping dead. */
    private var speed = 0.0
    /**
     * Current heading in degrees; each tick turns it toward the wanted yaw by at most TURN_RATE,
     * so a 90° turn takes three ticks (32, 32, 26).
     */
    private var yaw = 0f

    // Vertical velocity carried into each walk step.
    private var lift = 0.0

    /** How many ticks in a row the avatar has made almost no progress while it should still be moving, so a step it cannot take ends the run rather than walking it in place. */
    private var stuck = 0

    /**
     * Set on the tick that snaps to the resting pose, which still returns false; only later calls
     * return true.
     */
    private var arrived = false

    // Ticks left standing still before a jump, the spot the jump aims for, and how many jumps the run has taken.
    private var windup = 0
    private var aim: C_94584382? = null
    private var jumps = 0

    override fun begin(avatar: LobbyAvatar) {
        // A turning run starts from the avatar's current heading and turns from there; otherwise it faces along the route.
        yaw = if (turning) avatar.lobbyYRot() else route.heading(0.0)
        avatar.place(route.start, yaw)
    }

    override fun advance(avatar: LobbyAvatar, elapsed: Long): Boolean {
        if (arrived) {
            return true
        }

        val from = position(avatar)
        val rest = avatar.rest.pos

        // The route counts as finished within 0.01 of its length.
        val onRoute = route.length - travelled <= 0.01
        // On the ground and not already jumping, look for a lip to jump: the resting spot itself once the route is done, otherwise one ahead on the route.
        if (windup == 0 && aim == null && jumps < MAX_JUMPS && onGround(avatar)) {
            val step = if (onRoute) {
                // The resting spot is higher than the avatar can step.
                if (rest.f_95060918 - from.f_95060918 > avatar.climb && !near(from, rest)) rest else null
            } else {
                stepAhead(avatar, from)
            }
            if (step != null) {
                windup = WINDUP_TICKS
                aim = step
                jumps++
            }
        }

        val target = aim
        // The wind-up stands still for nine ticks, counting the tick it was found, and leaps on
        // the tenth, when windup drops from 1 to 0.
        val to = if (windup > 0) {
            // Stand still while winding up, then leap toward the aim.
            speed = 0.0
            windup--
            if (windup > 0) from else {
                lift = avatar.leap()
                toward(avatar, from, target ?: rest, JUMP_SPEED)
            }
        } else if (target != null) {
            // Hold the flight toward the aim until the avatar actually lands, then pick the route up where it landed.
            val mid = toward(avatar, from, target, JUMP_SPEED)
            // The lift <= 0.0 check means the take-off tick, still on the ground but rising, does
            // not count as a landing.
            if (onGround(avatar) && lift <= 0.0) {
                aim = null
                travelled = route.nearest(mid)
                // LANDING_SPEED is above RUNNING_SPEED, so a lip met just after landing is
                // run-jumped rather than wound up for, unless braking has lowered the speed first.
                speed = LANDING_SPEED
            }
            mid
        } else if (onRoute && !near(from, rest)) {
            // The route is done, so walk onto the resting spot, slowing as it gets close.
            toward(avatar, from, rest, min(SPEED, max(hypot(rest.f_96140729 - from.f_96140729, rest.f_88390642 - from.f_88390642) * SETTLE_RATE, SETTLE_CREEP)))
        } else {
            running(avatar, from)
        }

        val moved = hypot(to.f_96140729 - from.f_96140729, to.f_88390642 - from.f_88390642)
        val leaping = windup > 0 || aim != null
        val short = !onRoute || !near(to, rest)
        // Wind-up and flight ticks never count as stuck.
        stuck = if (short && moved < STUCK && !leaping) stuck + 1 else 0
        // After more than STILL stuck ticks the avatar stops running, turns to the resting yaw and
        // is snapped onto the resting spot.
        val running = short && stuck <= STILL

        // Face the aim while jumping, the resting spot while walking onto it, along the route while running it, and the resting yaw otherwise; the turn is limited per tick.
        val wanted = when {
            target != null -> yawTo(from, target)
            onRoute && running -> yawTo(from, rest)
            running -> route.heading(travelled)
            else -> avatar.rest.yaw
        }
        yaw += LobbyMth.wrapDegrees(wanted - yaw).coerceIn(-TURN_RATE, TURN_RATE)
        avatar.place(to, yaw)
        avatar.stride(
            if (short && windup == 0) C_94584382(to.f_96140729 - from.f_96140729, 0.0, to.f_88390642 - from.f_88390642) else null,
        )

        // Arrived once it stands on the ground, no longer moving, facing close enough to the resting yaw; snap to the exact resting pose.
        if (!leaping && !running && onGround(avatar) && !(abs(LobbyMth.wrapDegrees(avatar.rest.yaw - yaw)) > TURN_DONE)) {
            avatar.place(avatar.rest.pos, avatar.rest.yaw)
            arrived = true
            return false
        }
        return false
    }

    /**
     * Close means within ARRIVE_REACH horizontally and ARRIVE_RISE vertically.
     */
    private fun near(at: C_94584382, rest: C_94584382): Boolean {
        val planar = hypot(rest.f_96140729 - at.f_96140729, rest.f_88390642 - at.f_88390642)

        return planar <= ARRIVE_REACH && abs(rest.f_95060918 - at.f_95060918) <= ARRIVE_RISE
    }

    /** The yaw that faces [to], holding the current yaw where there's no horizontal direction to read. */
    private fun yawTo(from: C_94584382, to: C_94584382): Float {
        val planar = hypot(to.f_96140729 - from.f_96140729, to.f_88390642 - from.f_88390642)
        // Below 0.01 apart the direction from atan2 would swing wildly.
        if (planar < 1.0E-2) {
            return yaw
        }
        // Facing +z gives 0°, and facing -x gives 90°.
        return Math.toDegrees(atan2(-(to.f_96140729 - from.f_96140729), to.f_88390642 - from.f_88390642)).toFloat()
    }

    /** Walks one step toward [target] at most [pace] far, carrying the current lift, and returns where the avatar ends up. */
    private fun toward(avatar: LobbyAvatar, from: C_94584382, target: C_94584382, pace: Double): C_94584382 {
        val dx = target.f_96140729 - from.f_96140729
        val dz = target.f_88390642 - from.f_88390642
        val planar = hypot(dx, dz)
        // The fraction stops short of overshooting: 0.5 away at pace 0.16 gives 0.32, a 0.16 move.
        // When there is no horizontal distance, only the lift moves the avatar.
        val step = if (planar > 0.0) min(pace, planar) / planar else 0.0

        avatar.walk(C_94584382(dx * step, lift, dz * step))
        // Hitting a ceiling or the ground ends the rise.
        if (avatar.bumpedVertically) {
            lift = 0.0
        }
        // Gravity and air drag on the vertical velocity.
        lift = (lift - avatar.fallRate) * DRAG
        return position(avatar)
    }

    /** Runs one step along the route, steering toward a point ahead on it, and advances the distance travelled by no more than the speed. */
    private fun running(avatar: LobbyAvatar, from: C_94584382): C_94584382 {
        // Accelerate, but brake as the end of the route comes near.
        val remaining = route.length - travelled
        // From a stand the speed goes 0.09, 0.18, 0.27. Near the end it is capped at remaining ×
        // 0.3 + 0.05, so 0.5 left caps it at 0.2 and it never falls below CREEP.
        speed = min(speed + ACCELERATION, min(SPEED, remaining * BRAKING + CREEP))
        val target = min(route.length, travelled + speed)

        // Steering toward a point at least PURSUIT ahead smooths corners.
        val pursuit = route.at(min(route.length, travelled + max(speed, PURSUIT)))
        val to = toward(avatar, from, pursuit, max(speed, CREEP))
        // Progress never goes backward and never gains more than the speed in one tick.
        travelled = route.nearest(to).coerceIn(travelled, target)
        return to
    }

    /**
     * Probes the route a short way ahead. Low steps are followed; a lip too high to step is hopped when close, jumped from a run,
     * or, from a slow run, returned as the spot past it to wind up and jump to. Returns null when there is nothing to wind up for.
     */
    private fun stepAhead(avatar: LobbyAvatar, from: C_94584382): C_94584382? {
        // The height of the feet as they follow the ground along the route.
        var feet = from.f_95060918

        var ahead = SAMPLE_STEP
        // This takes at most twenty samples, 1.0 ahead, stopping at the route's end; the first lip
        // found decides the result.
        while (ahead <= 1.0 && travelled + ahead <= route.length) {
            val at = route.at(travelled + ahead)

            val top = obstacle(level, at.f_96140729, at.f_88390642, feet)

            if (top == null) {
                // Nothing in the way, so follow the ground down; no ground within reach ends the probe.
                feet = ground(level, at.f_96140729, at.f_88390642, feet, DIP_DEPTH) ?: return null
            } else if (top - feet <= avatar.climb && obstacle(level, at.f_96140729, at.f_88390642, top) == null) {
                // A step low enough to walk up.
                feet = top
            } else {
                // The rise is measured from the avatar's own feet, not from the followed ground.
                val rise = top - from.f_95060918
                // Room to stand on the lip, and headroom above the avatar for the jump.
                val room = obstacle(level, at.f_96140729, at.f_88390642, top) == null &&
                    obstacle(level, from.f_96140729, from.f_88390642, from.f_95060918, 1.8 + rise + 0.15) == null
                if (rise > 1.2 || !room) {
                    return null
                }
                // A low lip is hopped only within HOP_LEAD; farther away the run simply goes on.
                if (rise < BRACE_RISE) {
                    if (ahead <= HOP_LEAD) {
                        lift = avatar.leap()
                    }
                    return null
                }
                if (speed >= RUNNING_SPEED) {
                    if (ahead <= RUN_JUMP_LEAD) {
                        lift = avatar.leap()
                    }
                    return null
                }
                if (ahead > JUMP_LEAD) {
                    return null
                }
                // Aim for the middle of the block past the lip, on its top.
                val past = route.at(min(route.length, travelled + ahead + LANDING_REACH))
                return C_94584382(
                    LobbyMth.floor(past.f_96140729) + 0.5,
                    top,
                    LobbyMth.floor(past.f_88390642) + 0.5,
                )
            }
            ahead += SAMPLE_STEP
        }
        return null
    }

    companion object {
        private const val ACCELERATION = 0.09
        private const val BRAKING = 0.3
        private const val CREEP = 0.05

        // The fastest the avatar turns per tick.
        private const val TURN_RATE = 32f
        // How close the heading has to be to the resting yaw before the run is over.
        private const val TURN_DONE = 6f

        private const val SPEED = 0.27

        /** Air drag on the vertical velocity. */
        private const val DRAG = 0.98

        /** The distance between probes ahead along the route. */
        private const val SAMPLE_STEP = 0.05
        private const val DIP_DEPTH = 0.5

        /** The least progress per tick that doesn't count as stuck. */
        private const val STUCK = 0.005

        /** How many stuck ticks end the run. */
        private const val STILL = 40

        private const val JUMP_LEAD = 0.7
        private const val JUMP_SPEED = 0.16
        private const val LANDING_REACH = 0.8
        private const val ARRIVE_REACH = 0.05
        private const val SETTLE_CREEP = 0.06
        private const val SETTLE_RATE = 0.5
        private const val PURSUIT = 1.2
        private const val ARRIVE_RISE = 0.6

        /** The most jumps one run takes. */
        private const val MAX_JUMPS = 6

        /** Lips lower than this are hopped rather than wound up for. */
        private const val BRACE_RISE = 0.9
        private const val HOP_LEAD = 0.35
        private const val RUNNING_SPEED = 0.2
        private const val LANDING_SPEED = 0.22
        private const val RUN_JUMP_LEAD = 1.0

        const val WINDUP_TICKS = 10
        const val AIR_TICKS = 10
    }
}
