package org.melmevik.polyplus.client.lobby

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.util.Mth
import net.minecraft.world.phys.Vec3

/**
 * Runs the avatar along the lobby's laid-out [route] to its resting spot, building up from a walk
 * to a run. It hops up onto higher ground found ahead along the route, and settles onto the rest
 * pose once it has arrived.
 */
internal class RunIn(
    start: Long,
    private val level: ClientLevel,
    private val route: LobbyRoute,
    /** Start from the avatar's current yaw rather than the route's opening heading. */
    private val turning: Boolean = false,
) : LobbyMotion(start) {
    private var travelled = 0.0
    private var speed = 0.0
    private var yaw = 0f
    private var lift = 0.0
    private var stuck = 0
    private var arrived = false
    // A hop is a wind-up crouch (windup ≥ 1) then the leap (aim stays set through the air).
    private var windup = 0
    private var aim: Vec3? = null
    private var jumps = 0

    override fun begin(avatar: LobbyAvatar) {
        yaw = if (turning) avatar.yRot else route.heading(0.0)
        avatar.place(route.start, yaw)
    }

    override fun advance(avatar: LobbyAvatar, elapsed: Long): Boolean {
        // Once arrived, later calls report done; the tick that arrives still returns false.
        if (arrived) return true

        val from = avatar.position()
        val rest = avatar.rest.pos
        // The route counts as run out within 0.01 of its length.
        val nearEnd = route.length - travelled <= 0.01

        // Look for a hop up onto higher ground along the route, or onto the rest spot once the
        // route has run out. Hops do not chain: another is only considered once the body has
        // finished the last one and is back on the ground.
        if (aim == null && windup == 0 && jumps < MAX_JUMPS && avatar.onGround()) {
            val rising = if (nearEnd) {
                (rest.takeIf { it.y - from.y > avatar.climb && !near(from, it) })
            } else {
                stepAhead(avatar, from)
            }
            // At most MAX_JUMPS (6) braced hops per run-in. Leaps taken in stride inside stepAhead
            // do not count toward this.
            if (rising != null) { windup = WINDUP_TICKS; aim = rising; jumps++ }
        }

        val hop = aim
        val next: Vec3
        if (windup > 0) {
            // Gather before the leap: stand still while the wind-up counts down, then take off
            // toward the hop with [lift] as the upward rate.
            speed = 0.0
            windup -= 1
            // With WINDUP_TICKS = 10 it stands still for nine calls and takes off on the tenth,
            // when windup reaches 0.
            next = if (windup > 0) from else {
                lift = avatar.leap()
                toward(avatar, from, hop ?: rest, JUMP_SPEED)
            }
        } else if (hop != null) {
            val over = toward(avatar, from, hop, JUMP_SPEED)
            // It is done only once it lands — no chaining off a still-rising lip.
            if (avatar.onGround() && lift <= 0.0) {
                // Landing resyncs progress to the route point nearest the landing spot.
                // LANDING_SPEED (0.22) is at least RUNNING_SPEED (0.2), so a lip met right after
                // lands is leapt in stride rather than braced.
                aim = null; travelled = route.nearest(over); speed = LANDING_SPEED
            }
            next = over
        } else if (nearEnd) {
            // Past the route's end: glide onto the rest spot, easing as it closes in.
            val gap = Math.hypot(rest.x - from.x, rest.z - from.z)
            next = if (near(from, rest)) running(avatar, from) else
                toward(avatar, from, rest, minOf(0.27, maxOf(gap * SETTLE_RATE, SETTLE_CREEP)))
        } else {
            next = running(avatar, from)
        }

        val moved = Math.hypot(next.x - from.x, next.z - from.z)

        // Count ticks without horizontal progress while it still has somewhere to go (and is not
        // hopping); after too many it gives up moving.
        val seeking = !nearEnd || !near(next, rest)
        val busy = windup > 0 || aim != null
        // After more than STUCK_TICKS (40) calls moving under STALL, it counts as no longer
        // moving, so it can settle where it is.
        stuck = if (seeking && moved < STALL && !busy) stuck + 1 else 0
        val moving = seeking && stuck <= STUCK_TICKS

        // Face the hop while coiling to it and until it lands; face the rest spot on the glide in
        // past the route's end; otherwise follow the route's heading, or turn to the rest yaw.
        val wanted = when {
            hop != null -> yawTo(from, hop)
            nearEnd && moving -> yawTo(from, rest)
            moving -> route.heading(travelled)
            else -> avatar.rest.yaw
        }
        // wrapDegrees turns the short way round, at most 32° per call. A 180° turn therefore takes
        // six calls.
        yaw += Mth.wrapDegrees(wanted - yaw).coerceIn(-TURN_RATE, TURN_RATE)
        avatar.place(next, yaw)

        // It steps only when it moves (and not while it braces).
        avatar.stride(if (seeking && windup == 0) Vec3(next.x - from.x, 0.0, next.z - from.z) else null)

        // It settles only on the ground, not hopping, and within 6° of the rest yaw. It then snaps
        // exactly onto the rest pose.
        if (!busy && !moving && avatar.onGround() && Math.abs(Mth.wrapDegrees(avatar.rest.yaw - yaw)) <= TURN_DONE) {
            avatar.place(avatar.rest.pos, avatar.rest.yaw)
            arrived = true
            return false
        }
        return false
    }

    /** Whether [at] is within reach of [rest], horizontally and vertically. */
    private fun near(at: Vec3, rest: Vec3) =
        Math.hypot(rest.x - at.x, rest.z - at.z) <= ARRIVE_REACH && Math.abs(rest.y - at.y) <= ARRIVE_RISE

    /** The heading toward [to] on the horizontal, holding the last heading over no real distance. */
    private fun yawTo(from: Vec3, to: Vec3): Float {
        val dx = to.x - from.x
        val dz = to.z - from.z
        // Minecraft yaw: 0 faces +z and 90 faces -x. For example, a target at dx = -1, dz = 0
        // gives atan2(1, 0) = 90°.
        return if (Math.hypot(dx, dz) < 1.0e-2) yaw else Math.toDegrees(Math.atan2(-dx, dz)).toFloat()
    }

    /** One move toward [target] at up to [pace] horizontally, carrying [lift] vertically, then
     *  applying the fall rate and drag to [lift] ([lift] starts nonzero on a leap's take-off). */
    private fun toward(avatar: LobbyAvatar, from: Vec3, target: Vec3, pace: Double): Vec3 {
        val dx = target.x - from.x
        val dz = target.z - from.z
        val gap = Math.hypot(dx, dz)
        // The horizontal step is scaled to at most [pace]. With a zero gap it stays put
        // horizontally, but [lift] still applies.
        val clamp = if (gap > 0.0) minOf(pace, gap) / gap else 0.0
        avatar.walk(Vec3(dx * clamp, lift, dz * clamp))
        // It bumped vertically: drop the remaining rise at once.
        if (avatar.bumpedVertically) lift = 0.0
        // Decay comes after the move, so [lift] drops by fallRate each call and eventually goes
        // negative as a fall.
        lift = (lift - avatar.fallRate) * DRAG
        return avatar.position()
    }

    /** Accelerate to a run and cover the route along its line. */
    private fun running(avatar: LobbyAvatar, from: Vec3): Vec3 {
        // Ease down near the end of the route so it doesn't barrel in at full pace.
        val left = route.length - travelled
        // The pace cap shrinks with the distance left. For example, 0.5 left gives 0.5 × 0.3 +
        // 0.05 = 0.2, and 0 left gives 0.05.
        speed = minOf(speed + ACCELERATION, minOf(0.27, left * BRAKE + CREEP))
        val along = minOf(route.length, travelled + speed)
        // Aim at a point further along the route than the current pace, so corners are cut
        // smoothly rather than bent at each vertex.
        val ahead = route.at(minOf(route.length, travelled + maxOf(speed, PURSUIT)))
        val next = toward(avatar, from, ahead, maxOf(speed, CREEP))
        // Progress never goes backward and never runs past this call's pace, even if the body
        // drifted off the line.
        travelled = route.nearest(next).coerceIn(travelled, along)
        return next
    }

    /**
     * The spot to hop up onto, or null when there is none. Scans ahead along the route over
     * walkable ground; low lips close by and lips met at running speed are leapt in stride by
     * setting [lift] directly, while a taller lip close ahead returns the block just past it.
     */
    private fun stepAhead(avatar: LobbyAvatar, from: Vec3): Vec3? {
        var feet = from.y
        var ahead = PROBE
        // It probes every 0.05 out to 1.0 ahead, about 20 samples, and never past the route's end.
        while (ahead <= RUN_JUMP_LEAD && travelled + ahead <= route.length) {
            val at = route.at(travelled + ahead)
            val top = obstacle(level, at.x, at.z, feet)
            if (top == null) {
                // A drop of more than LOOK_DROP (0.5) with no ground found ends the scan with no
                // hop.
                feet = ground(level, at.x, at.z, feet, LOOK_DROP) ?: return null
            } else {
                // A climbable rise with nothing above it is walked up; keep scanning from its top.
                if (top - feet <= avatar.climb && obstacle(level, at.x, at.z, top) == null) {
                    feet = top
                } else {
                    val rise = top - from.y
                    // It needs a clear landing, and 1.8 of headroom plus the rise above the
                    // standing spot.
                    val clear = obstacle(level, at.x, at.z, top) == null &&
                        obstacle(level, from.x, from.z, from.y, 1.8 + rise + 0.15) == null
                    // Lips over 1.2 above the standing spot are never hopped.
                    if (rise > 1.2 || !clear) return null
                    // A low lip is hopped in stride once close; at running speed it leaps in stride.
                    if (rise < BRACE_RISE) {
                        // A lip under 0.9 gets an in-stride hop once it is within 0.35; nearer
                        // than that it is only scanned.
                        if (ahead <= HOP_LEAD) lift = avatar.leap()
                        return null
                    }
                    if (speed >= RUNNING_SPEED) {
                        if (ahead <= RUN_JUMP_LEAD) lift = avatar.leap()
                        return null
                    }
                    // Otherwise it only braces for a lip close ahead, aiming at the block past it.
                    if (ahead > JUMP_LEAD) return null
                    val point = route.at(minOf(route.length, travelled + ahead + LANDING_REACH))
                    // The landing is the centre of the block column past the lip, at the lip's
                    // top.
                    return Vec3(Mth.floor(point.x) + 0.5, top, Mth.floor(point.z) + 0.5)
                }
            }
            ahead += PROBE
        }
        return null
    }

    companion object {
        private const val ACCELERATION = 0.09
        private const val BRAKE = 0.3
        private const val CREEP = 0.05
        private const val TURN_RATE = 32.0f
        private const val TURN_DONE = 6.0f
        private const val DRAG = 0.98
        private const val PROBE = 0.05
        private const val LOOK_DROP = 0.5
        private const val STALL = 0.005
        private const val STUCK_TICKS = 40
        private const val JUMP_LEAD = 0.7
        private const val JUMP_SPEED = 0.16
        private const val LANDING_REACH = 0.8
        private const val ARRIVE_REACH = 0.05
        private const val SETTLE_CREEP = 0.06
        private const val SETTLE_RATE = 0.5
        private const val PURSUIT = 1.2
        private const val ARRIVE_RISE = 0.6
        private const val MAX_JUMPS = 6
        private const val BRACE_RISE = 0.9
        private const val HOP_LEAD = 0.35
        private const val RUNNING_SPEED = 0.2
        private const val LANDING_SPEED = 0.22
        private const val RUN_JUMP_LEAD = 1.0
        const val WINDUP_TICKS = 10
        const val AIR_TICKS = 10
    }
}
