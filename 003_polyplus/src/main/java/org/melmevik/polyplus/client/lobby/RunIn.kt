package org.melmevik.polyplus.client.lobby

import net.minecraft.class_243
import net.minecraft.class_3532
import net.minecraft.class_638
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Runs the avatar along [route] from its start to its rest. Steps too tall to
 * walk onto are hopped at or leapt, or, at a walking pace, landed on past the
 * blocking foot after a [WINDUP_TICKS] pause. A run that stops making
 * progress gives up after [STUCK_TICKS] and turns to the rest's yaw.
 * With [turning] the avatar starts facing its current yaw instead of the
 * route's heading.
 */
internal class RunIn(
    start: Long,
    private val level: class_638,
    private val route: LobbyRoute,
    private val turning: Boolean = false,
) : LobbyMotion(start) {
    private var yaw = 0f
    private var travelled = 0.0
    private var speed = 0.0
    private var lift = 0.0
    private var stuck = 0
    private var arrived = false
    private var windup = 0
    private var aim: class_243? = null
    private var hops = 0

    override fun begin(avatar: LobbyAvatar) {
        yaw = if (turning) avatar.method_36454() else route.heading(0.0)
        avatar.place(route.start, yaw)
    }

    override fun advance(avatar: LobbyAvatar, elapsed: Long): Boolean {
        if (arrived) return true
        val pos = avatar.method_73189()
        val rest = avatar.rest.pos
        // Within 0.01 of the route's end the run counts as on the final strip and heads straight
        // for the rest instead of following the route.
        val onStrip = route.length - travelled <= 0.01

        // A new jump is planned only while grounded and not already winding up or airborne, and at
        // most MAX_JUMPS times in one run.
        if (windup == 0 && aim == null && hops < MAX_JUMPS && avatar.method_24828()) {
            val step = if (onStrip) {
                // Below the rest by more than a step: jump up to it.
                rest.takeIf { it.field_1351 - pos.field_1351 > avatar.climb && !near(pos, rest) }
            } else {
                stepAhead(avatar, pos)
            }
            if (step != null) {
                windup = WINDUP_TICKS
                aim = step
                hops++
            }
        }

        // Pausing to gather for a jump grounds the run; the jump itself
        // carries it to the landing, and everything else follows the route.
        val target = aim
        val next = if (windup > 0) {
            speed = 0.0
            // The count is decremented before the test, so the tick that plans a jump holds first:
            // with 10 wind-up ticks the avatar holds for 9 calls and leaps on the 10th.
            if (--windup > 0) pos else {
                lift = avatar.leap()
                toward(avatar, pos, target ?: rest, JUMP_SPEED)
            }
        } else target?.let { landing ->
            val position = toward(avatar, pos, landing, JUMP_SPEED)
            // Landed: pick the route back up from here.
            if (avatar.method_24828() && lift <= 0.0) {
                aim = null
                // Progress resumes from wherever the landing put the avatar on the route.
                travelled = route.nearest(position)
                speed = LANDING_SPEED
            }
            position
        } ?: if (onStrip && !near(pos, rest)) {
            val vx = rest.field_1352 - pos.field_1352
            val vz = rest.field_1350 - pos.field_1350
            // Closes half the remaining horizontal gap per tick, clamped to 0.06..0.27. For
            // example, 0.4 away gives 0.2. Below 0.06 away, toward() stops at the rest instead of
            // overshooting.
            val pace = min(0.27, max(hypot(vx, vz) * SETTLE_RATE, SETTLE_CREEP))
            toward(avatar, pos, rest, pace)
        } else running(avatar, pos)

        // A run that stops advancing while not jumping is counted as stuck;
        // after a while it gives up and turns to the rest.
        val advance = hypot(next.field_1352 - pos.field_1352, next.field_1350 - pos.field_1350)
        val blocked = windup > 0 || aim != null
        val onRoute = !onStrip || !near(next, rest)
        // Counts consecutive ticks with under 0.005 horizontal advance. Pausing, jumping or being
        // near the rest resets the count.
        stuck = if (onRoute && advance < STALL && !blocked) stuck + 1 else 0
        // After more than STUCK_TICKS stalled ticks the run stops steering along the route and
        // turns to the rest's yaw.
        val running = onRoute && stuck <= STUCK_TICKS

        val wanted = when {
            target != null -> yawTo(pos, target)
            onStrip && running -> yawTo(pos, rest)
            running -> route.heading(travelled)
            else -> avatar.rest.yaw
        }
        // Turns the short way round, at most TURN_RATE degrees per tick.
        yaw += class_3532.method_15393(wanted - yaw).coerceIn(-TURN_RATE, TURN_RATE)

        avatar.place(next, yaw)
        // No stride during the wind-up pause.
        avatar.stride(if (onRoute && windup == 0)
            class_243(next.field_1352 - pos.field_1352, 0.0, next.field_1350 - pos.field_1350) else null)

        // Finishes only when not jumping, not running, grounded and within TURN_DONE degrees of
        // the rest's yaw. It then snaps exactly onto the rest.
        if (!blocked && !running && avatar.method_24828() &&
            abs(class_3532.method_15393(avatar.rest.yaw - yaw)) <= TURN_DONE
        ) {
            avatar.place(avatar.rest.pos, avatar.rest.yaw)
            arrived = true
            // The arrival tick still returns false; true is reported from the next call.
            return false
        }
        return false
    }

    private fun near(at: class_243, rest: class_243): Boolean =
        hypot(rest.field_1352 - at.field_1352, rest.field_1350 - at.field_1350) <= ARRIVE_REACH &&
            abs(rest.field_1351 - at.field_1351) <= ARRIVE_RISE

    private fun yawTo(from: class_243, to: class_243): Float {
        val vx = to.field_1352 - from.field_1352
        val vz = to.field_1350 - from.field_1350
        // Under 0.01 apart the direction is noise, so the current yaw is kept. Yaw 0 faces +z.
        return if (hypot(vx, vz) < 1.0E-2) yaw else Math.toDegrees(atan2(-vx, vz)).toFloat()
    }

    /** Moves horizontally toward [target] by at most [pace], carrying the
     *  current [lift] vertically, and returns the new position. */
    private fun toward(avatar: LobbyAvatar, from: class_243, target: class_243, pace: Double): class_243 {
        val vx = target.field_1352 - from.field_1352
        val vz = target.field_1350 - from.field_1350
        val astride = hypot(vx, vz)
        // Scales the offset to length min(pace, distance): 0.5 away at pace 0.16 gives ease 0.32.
        // Zero distance moves nothing horizontally.
        val ease = if (astride > 0.0) min(pace, astride) / astride else 0.0
        avatar.walk(class_243(vx * ease, lift, vz * ease))
        // A ceiling hit cancels the remaining lift; it then loses fallRate and 2% each tick.
        if (avatar.bumpedVertically) lift = 0.0
        lift = (lift - avatar.fallRate) * DRAG
        return avatar.method_73189()
    }

    /** Accelerates along the route, braking toward its end, chasing a point
     *  [PURSUIT] ahead, and advances [travelled] by no more than the speed. */
    private fun running(avatar: LobbyAvatar, from: class_243): class_243 {
        val remaining = route.length - travelled
        // Gains 0.09 per tick, capped at 0.27 and at remaining*0.3+0.05. With 0.5 left the cap is
        // 0.2, so the run brakes into the end.
        speed = min(speed + ACCELERATION, min(0.27, remaining * BRAKE + CREEP))
        val reached = min(route.length, travelled + speed)
        // Aims at least PURSUIT ahead so steering rounds corners smoothly.
        val goal = route.at(min(route.length, travelled + max(speed, PURSUIT)))
        // Moves at least CREEP even while speed is still zero.
        val step = toward(avatar, from, goal, max(speed, CREEP))
        // Never move progress backwards, nor past what the speed allows.
        travelled = route.nearest(step).coerceIn(travelled, reached)
        return step
    }

    /** Scans the route ahead for a step too tall to walk onto. Low ones are
     *  hopped at, tall ones leapt when running; at a walking pace a nearby
     *  tall step returns a landing spot past it, centred on its block. */
    private fun stepAhead(avatar: LobbyAvatar, from: class_243): class_243? {
        var y = from.field_1351
        var ahead = PROBE
        // Probes every 0.05 from 0.05 to 1.0 ahead, never past the route's end.
        while (ahead <= RUN_JUMP_LEAD && travelled + ahead <= route.length) {
            val at = route.at(travelled + ahead)
            val blocked = level.obstacle(at.field_1352, at.field_1350, y)
            if (blocked == null) {
                // With no ground within LOOK_DROP below, no jump is planned.
                y = level.ground(at.field_1352, at.field_1350, y, LOOK_DROP) ?: return null
            } else if (blocked - y <= avatar.climb &&
                level.obstacle(at.field_1352, at.field_1350, blocked) == null
            ) {
                y = blocked // step up: safe to walk onto
            } else {
                val rise = blocked - from.field_1351
                val room = level.obstacle(at.field_1352, at.field_1350, blocked) == null &&
                    level.obstacle(from.field_1352, from.field_1350, from.field_1351, 1.8 + rise + 0.15) == null
                // Too high, or no headroom to jump: not jumpable.
                if (rise > 1.2 || !room) return null
                // Low steps are hopped in stride, without a pause, once within HOP_LEAD.
                if (rise < BRACE_RISE) {
                    if (ahead <= HOP_LEAD) lift = avatar.leap()
                    return null
                }
                if (speed >= RUNNING_SPEED) {
                    if (ahead <= RUN_JUMP_LEAD) lift = avatar.leap()
                    return null
                }
                // At a walking pace a landing is planned only for steps within JUMP_LEAD.
                if (ahead > JUMP_LEAD) return null
                // Lands LANDING_REACH past the blocking probe, centred on that block column.
                val column = route.at(min(route.length, travelled + ahead + LANDING_REACH))
                return class_243(
                    class_3532.method_15357(column.field_1352) + 0.5,
                    blocked,
                    class_3532.method_15357(column.field_1350) + 0.5,
                )
            }
            ahead += PROBE
        }
        return null
    }

    companion object {
        private const val ARRIVE_REACH = 0.05

        private const val SETTLE_RATE = 0.5
        private const val SETTLE_CREEP = 0.06
        private const val TURN_RATE = 32f
        private const val TURN_DONE = 6f
        /** Speed at or above which a tall step is leapt at. */
        private const val RUNNING_SPEED = 0.2
        private const val ACCELERATION = 0.09
        private const val CREEP = 0.05
        /** The pace a jump carries the run along at. */
        private const val JUMP_SPEED = 0.16
        private const val LANDING_SPEED = 0.22
        /** Decay rate of the height a jump leaves hanging over the route. */
        private const val DRAG = 0.98
        private const val BRAKE = 0.3
        private const val PURSUIT = 1.2
        private const val ARRIVE_RISE = 0.6
        private const val STALL = 0.005
        private const val LOOK_DROP = 0.5

        /** How far the scan steps per probe. */
        private const val PROBE = 0.05

        private const val JUMP_LEAD = 0.7
        private const val HOP_LEAD = 0.35
        private const val RUN_JUMP_LEAD = 1.0
        private const val BRACE_RISE = 0.9
        /** How far past a blocking foot the jump lands. */
        private const val LANDING_REACH = 0.8
        private const val MAX_JUMPS = 6
        /** Ticks without progress before the run gives up on the route. */
        private const val STUCK_TICKS = 40
        /** Ticks a planted avatar pauses before it leaps. */
        const val WINDUP_TICKS = 10
        const val AIR_TICKS = 10
    }
}
