package org.melmevik.polyplus.client.lobby

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random
import net.minecraft.util.Mth
import org.melmevik.polyplus.client.utils.Easing

/**
 * Makes lobby avatars look around naturally. It does three things:
 *
 *  - **Gaze.** The avatar picks a spot, looks at it for a couple of seconds, then picks another.
 *  - **Head and body.** The head leads and the body follows slightly behind. The angles actually
 *    on the avatar are read back every frame, and a change made by another driver is adopted as
 *    the new rest.
 *  - **Breathing.** Two sine waves on yaw and pitch.
 *
 * The seed varies the timing, so avatars never scan in unison.
 */
class LobbyGaze(private val seed: Int) {

    private var random = Random(seed)
    private val yaw = Spring()
    private val pitch = Spring()
    private val body = Spring()
    private var bodyAim = 0f
    private var aimYaw = 0f
    private var aimPitch = 0f
    private var aimBody = 0f
    private var quick = false
    private var nod = 0f
    private var synced = false
    private var wroteYaw = 0f
    private var wrotePitch = 0f
    private var wroteBody = 0f

    /** The current wander offset: the held spot plus the breathing sway. */
    var wanderYaw = 0f
        private set
    var wanderPitch = 0f
        private set

    private var clock = -1.0
    private var shiftAt = 0.0
    private var holdYaw = 0f
    private var holdPitch = 0f
    private val phase = random.nextDouble(0.0, 2 * PI)

    private var waveAt = -1.0
    private var waveLength = 0.0

    /** [System.nanoTime] of the current wave; zero until the first wave. */
    private var wavedNanos = 0L

    /**
     * Whether [wander] and [wave] run on the scene's motion clock ([LobbyScene.motionSeconds])
     * instead of the render clock.
     */
    var driven = false

    /** Starts a wave of [length] seconds at the current clock. */
    fun wave(length: Double) {
        // [clock] is the last time [wander] saw, or -1 before any call, which [greeting] treats as
        // no wave.
        waveAt = if (driven) LobbyScene.motionSeconds() else clock
        waveLength = length
        wavedNanos = System.nanoTime()
    }

    /** Whether the last wave, plus [seconds] of slack, is still running. */
    fun wavedWithin(seconds: Double): Boolean {
        if (wavedNanos == 0L) return false
        // The driven clock is measured from [waveAt]. Otherwise wall time since [wavedNanos] is
        // used.
        val elapsed = if (driven) LobbyScene.motionSeconds() - waveAt else (System.nanoTime() - wavedNanos) / 1e9
        return elapsed < waveLength + seconds
    }

    /**
     * How far into the greeting pose the current wave is at [time]: it rises over GREET_IN and
     * falls off from GREET_HOLD_END before the end of the wave until GREET_OUT after it.
     */
    fun greeting(time: Double): Float {
        if (waveAt < 0.0) return 0f
        val elapsed = time - waveAt
        if (elapsed < 0.0 || elapsed > waveLength + GREET_OUT) return 0f
        val rise = Easing.smoothstep((elapsed / GREET_IN).toFloat())
        // The fall spans 0.5 s, which equals GREET_HOLD_END + GREET_OUT, so it reaches zero at the
        // cutoff. For a 2 s wave, the rise completes at 0.3 s and the fall runs from 1.65 s to
        // 2.15 s. On a short wave the two overlap, and min keeps the lower.
        val fall = 1f - Easing.smoothstep(((elapsed - waveLength + GREET_HOLD_END) / 0.5).toFloat())
        return min(rise, fall)
    }

    /** Turns the body aim by the greeting twist, scaled by [weight]. */
    fun greet(weight: Float) {
        // This adds to the aim set by [aim], and the next [aim] overwrites it, so call this after
        // [aim] each frame.
        aimBody += GREET_TWIST * weight
    }

    /**
     * Sets the angles the head and body steer toward; [quick] uses the stiffer head spring and
     * [nod] is added to the written pitch.
     */
    fun aim(yaw: Float, pitch: Float, body: Float, quick: Boolean = false, nod: Float = 0f) {
        aimYaw = yaw; aimPitch = pitch; aimBody = body; this.quick = quick; this.nod = nod
    }

    /** Advances the wander schedule to [time] and updates [wanderYaw] and [wanderPitch]. */
    fun wander(time: Double, range: Float, anchor: Double = time) {
        if (driven) {
            // On the motion clock, missed shifts are replayed in order. A clock that ran
            // backwards restarts the seeded schedule from [anchor].
            if (clock < 0.0 || time < clock) restart(anchor)
            val reached = min(time, MAX_DRIVEN_SECONDS)
            // Each pass draws from the seeded random in the same order, so a given seed and anchor
            // yield the same spots however coarsely frames sample the clock. MIN_DRIVEN_SECONDS
            // caps how far the loop can run.
            while (reached >= shiftAt) {
                shift(range)
                shiftAt += random.nextDouble(HOLD_MIN, HOLD_MAX)
            }
        } else {
            // The render clock tolerates backward steps of up to a second without resetting. A
            // negative clock means the first call.
            if (clock < 0.0 || time < clock - 1.0) {
                // New seating, or time ran backwards: start a fresh schedule from the center
                // rather than inheriting a stale held point.
                shiftAt = time + random.nextDouble(FIRST_HOLD_MIN, FIRST_HOLD_MAX)
                holdYaw = 0f
                holdPitch = 0f
            }
            // At most one shift per call. After a long gap the missed spots are skipped and the
            // next is scheduled from now.
            if (time >= shiftAt) {
                shift(range)
                shiftAt = time + random.nextDouble(HOLD_MIN, HOLD_MAX)
            }
        }
        clock = time

        // The held spot plus a slow breathing sway.
        wanderYaw = holdYaw + (sin(time * BREATH_YAW_RATE + phase) * BREATH_YAW).toFloat()
        // Scaling the phase offsets the pitch wave from the yaw wave.
        wanderPitch = holdPitch + (sin(time * BREATH_PITCH_RATE + phase * 0.7) * BREATH_PITCH).toFloat()
    }

    private fun restart(anchor: Double) {
        random = Random(seed)
        random.nextDouble(0.0, 2 * PI) // consume the phase draw, so the replayed schedule matches the original
        shiftAt = anchor + random.nextDouble(FIRST_HOLD_MIN, FIRST_HOLD_MAX)
        holdYaw = 0f
        holdPitch = 0f
    }

    private fun shift(range: Float) {
        // Sometimes look roughly straight ahead.
        holdYaw = if (random.nextFloat() < FRONT_CHANCE) {
            random.nextFloat() * (2f * FRONT_SPREAD) - FRONT_SPREAD
        } else {
            // Usually switch to the other side from the last spot.
            val side = if (holdYaw > 0f == random.nextFloat() < SWITCH_CHANCE) -1f else 1f
            // At least MIN_GLANCE off center, up to [range].
            side * (MIN_GLANCE + random.nextFloat() * (range - MIN_GLANCE))
        }
        holdPitch = PITCH_LOW + random.nextFloat() * (PITCH_HIGH - PITCH_LOW)
    }

    /**
     * Steps the springs by [dt] and writes the result to [avatar]. The avatar's current angles
     * are read first: on the first call they seed the springs, later a change made by someone
     * else is adopted as the new rest.
     */
    fun drive(avatar: LobbyAvatar, dt: Double) {
        val avatarYaw = avatar.yHeadRot
        val avatarPitch = avatar.xRot
        val avatarBody = avatar.yBodyRot
        // On the first call the springs start at rest on the avatar's angles, so nothing snaps
        // from zero.
        if (!synced) {
            yaw.adopt(avatarYaw, keepVelocity = false)
            pitch.adopt(avatarPitch, keepVelocity = false)
            body.adopt(avatarBody, keepVelocity = false)
            bodyAim = avatarBody
            synced = true
        } else {
            // Another driver changed the angle since our last frame, so the angle it left is the new rest.
            if (avatarYaw != wroteYaw) yaw.adopt(avatarYaw, keepVelocity = abs(Mth.wrapDegrees(avatarYaw - wroteYaw)) < 2f)
            // The last written pitch included [nod], so it is removed here to keep the spring in
            // un-nodded angles. Pitch is not wrapped.
            if (avatarPitch != wrotePitch) pitch.adopt(avatarPitch - nod, keepVelocity = abs(avatarPitch - wrotePitch) < 2f)
            // A body moved by someone else also resets where the body is steering.
            if (avatarBody != wroteBody) {
                body.adopt(avatarBody, keepVelocity = abs(Mth.wrapDegrees(avatarBody - wroteBody)) < 2f)
                bodyAim = avatarBody
            }
        }

        // Negative dt steps nothing. A long stall advances at most MAX_DT, about 24 substeps.
        val step = dt.toFloat().coerceIn(0f, MAX_DT)
        val freq = if (quick) QUICK_FREQUENCY else HEAD_FREQUENCY
        val damping = if (quick) QUICK_DAMPING else HEAD_DAMPING
        // Aiming at value plus the wrapped gap takes the short way round. Value 170 with aim -170
        // gives target 190, a 20 degree turn rather than 340.
        yaw.step(yaw.value + Mth.wrapDegrees(aimYaw - yaw.value), step, freq, damping)
        pitch.step(aimPitch, step, freq, damping)

        // The body's aim eases toward [aimBody] with time constant BODY_LAG, and the body spring
        // follows that aim.
        bodyAim += Mth.wrapDegrees(aimBody - bodyAim) * (1f - exp(-step / BODY_LAG).toFloat())
        body.step(body.value + Mth.wrapDegrees(bodyAim - body.value), step, BODY_FREQUENCY, BODY_DAMPING)

        // These are kept so the next call can tell whether another driver changed the angles.
        wroteYaw = yaw.value
        wrotePitch = (pitch.value + nod).coerceIn(-PITCH_LIMIT, PITCH_LIMIT)
        wroteBody = body.value
        avatar.yHeadRot = wroteYaw
        // The previous-tick angles are set equal to the current ones, so interpolation at any
        // partial tick gives the written angle.
        avatar.yHeadRotO = wroteYaw
        avatar.xRot = wrotePitch
        avatar.xRotO = wrotePitch
        avatar.yBodyRot = wroteBody
        avatar.yBodyRotO = wroteBody
    }

    /**
     * A damped spring integrated in fixed substeps of SUBSTEP, so its response does not depend
     * on the frame rate.
     */
    private class Spring {
        var value = 0f
        var velocity = 0f

        fun step(target: Float, dt: Float, freq: Float, damping: Float) {
            var remaining = dt
            while (remaining > 0f) {
                val h = min(remaining, SUBSTEP)
                // Velocity is updated before value (semi-implicit Euler). Damping 1 settles
                // without overshoot, and 0.7 overshoots slightly.
                velocity += (freq * freq * (target - value) - 2f * damping * freq * velocity) * h
                value += velocity * h
                remaining -= h
            }
        }

        fun adopt(actual: Float, keepVelocity: Boolean) {
            value = actual
            if (!keepVelocity) velocity = 0f
        }
    }

    companion object {
        private const val SUBSTEP = 1f / 240f

        /** Cap on the driven clock, so an unbounded clock cannot keep the catch-up loop running. */
        private const val MAX_DRIVEN_SECONDS = 1e6
        private const val MAX_DT = 0.1f

        /** Head spring frequency and damping. */
        private const val HEAD_FREQUENCY = 8f
        private const val HEAD_DAMPING = 0.7f

        /** Stiffer head spring, used while [aim]'s quick flag is set. */
        private const val QUICK_FREQUENCY = 13f
        private const val QUICK_DAMPING = 0.78f

        /** Body spring, and the time constant with which the body's aim follows the target. */
        private const val BODY_FREQUENCY = 4.5f
        private const val BODY_DAMPING = 1f
        private const val BODY_LAG = 0.22f

        /** Clamp for the written pitch. */
        private const val PITCH_LIMIT = 89f

        /** How long each spot is held, in seconds; the first spot after a restart comes sooner. */
        private const val FIRST_HOLD_MIN = 0.6
        private const val FIRST_HOLD_MAX = 1.6
        private const val HOLD_MIN = 1.5
        private const val HOLD_MAX = 3.8

        /** Chance of a near-straight glance, and its spread in degrees. */
        private const val FRONT_CHANCE = 0.35f
        private const val FRONT_SPREAD = 5f

        /** Chance that a sideways glance lands on the other side from the last one. */
        private const val SWITCH_CHANCE = 0.7f

        /** Smallest sideways glance, in degrees. */
        private const val MIN_GLANCE = 10f

        private const val PITCH_LOW = -5f
        private const val PITCH_HIGH = 6f

        /** Amplitude in degrees and rate in radians per second of the breathing sway on each axis. */
        private const val BREATH_YAW = 0.8
        private const val BREATH_YAW_RATE = 0.9
        private const val BREATH_PITCH = 0.6
        private const val BREATH_PITCH_RATE = 1.3

        /** Seconds for the greeting to rise. */
        private const val GREET_IN = 0.3

        /**
         * The greeting starts to fall GREET_HOLD_END before the wave ends and is cut off
         * GREET_OUT after it.
         */
        private const val GREET_HOLD_END = 0.35
        private const val GREET_OUT = 0.15

        /** Degrees the body turns per unit of greeting weight. */
        private const val GREET_TWIST = 5f
    }
}
