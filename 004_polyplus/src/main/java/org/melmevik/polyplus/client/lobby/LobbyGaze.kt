package org.melmevik.polyplus.client.lobby

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random
import net.minecraft.unmapped.C_42232651
import net.minecraft.unmapped.C_74425583
import org.melmevik.polyplus.client.utils.Easing

/**
 * A lobby NPC's head yaw, pitch and body springs, plus the "wander" glance
 * generator that drives their ambient looking about.
 *
 * Glances are drawn from a random source seeded with [seed], so the same seed
 * and times produce the same glance sequence.
 */
internal class LobbyGaze(private val seed: Int) {
    /**
     * The random source is replaced in restart, so the seeded sequence can replay from its first
     * draw.
     */
    private var random = Random(seed)

    // head yaw, pitch and body yaw springs
    private val yaw = Spring()
    private val pitch = Spring()
    private val body = Spring()

    // lagged body target that the body spring follows
    private var bodyAim = 0f
    /** target head yaw, degrees. */
    private var aimYaw = 0f
    /** target pitch, degrees (raw xRot space): + looks down, - looks up. */
    private var aimPitch = 0f
    /** target body yaw, degrees. */
    private var aimBody = 0f
    // selects the snappier head spring
    private var quick = false
    // pitch offset added on top of the pitch spring when written
    private var nod = 0f

    // rotations written last frame; a change from these means something else
    // moved the avatar, and the springs re-seat on the new values.
    private var synced = false
    private var wroteYaw = 0f
    private var wrotePitch = 0f
    private var wroteBody = 0f

    // wander state
    private var clock = -1.0
    /** Time of the next glance shift, in seconds. */
    private var shiftAt = 0.0
    private var holdYaw = 0f
    private var holdPitch = 0f
    /** per-NPC phase so the breathing motion is not in lockstep across NPCs. */
    private val phase = random.nextDouble(0.0, Math.PI * 2.0)

    // wave bookkeeping: start time, length, and the System.nanoTime of the wave
    private var waveAt = -1.0
    private var waveLength = 0.0
    private var wavedNanos = 0L

    /** the glance held between shifts + the sine breathing layered on. */
    var wanderYaw = 0f
        private set
    var wanderPitch = 0f
        private set

    /**
     * When set, waves are timed on [LobbyScene.motionSeconds] and going back
     * in time restarts the seeded glance sequence.
     */
    var driven = false

    /**
     * Advances the glance sequence and breath noise to [time] (seconds).
     * In driven mode a rewind restarts the seeded sequence from [anchor].
     */
    fun wander(time: Double, range: Float, anchor: Double = time) {
        if (driven) {
            // Driven mode restarts on any step back in time. The undriven branch below tolerates
            // back-steps of up to one second.
            if (clock < 0.0 || time < clock) restart(anchor)
            // The breath below has no cap. Cap the glance events alone so a
            // very large time cannot spin this loop.
            val scheduledTo = min(time, 1_000_000.0)
            // This catches up every shift that fell due since the last call. Each pass moves
            // shiftAt forward by at least 1.5 s, so the capped loop always ends, and the glance at
            // a given time doesn't depend on how often this is called.
            while (scheduledTo >= shiftAt) {
                shift(range)
                // Advancing from shiftAt rather than from time keeps the driven schedule the same
                // however the calls are spaced.
                shiftAt += random.nextDouble(1.5, 3.8)
            }
        } else {
            // First call, or time went back: start a fresh hold.
            if (clock < 0.0 || time < clock - 1.0) {
                shiftAt = time + random.nextDouble(0.6, 1.6)
                holdYaw = 0f
                holdPitch = 0f
            }
            if (time >= shiftAt) {
                shift(range)
                // Scheduled from the current time, so this branch makes at most one shift per
                // call. Shifts missed during a long gap are dropped.
                shiftAt = time + random.nextDouble(1.5, 3.8)
            }
        }
        clock = time
        // The breath adds at most ±0.8° of yaw and ±0.6° of pitch on top of the hold.
        wanderYaw = holdYaw + (sin(time * 0.9 + phase) * BREATH_YAW).toFloat()
        wanderPitch = holdPitch + (sin(time * 1.3 + phase * 0.7) * BREATH_PITCH).toFloat()
    }

    private fun restart(anchor: Double) {
        // Draws must replay in construction order, phase first and then the first hold, or the
        // glance sequence shifts.
        random = Random(seed)
        // Repeat the phase draw made at construction so the sequence matches
        // the one from the start.
        random.nextDouble(0.0, Math.PI * 2.0)
        shiftAt = anchor + random.nextDouble(0.6, 1.6)
        holdYaw = 0f
        holdPitch = 0f
    }

    private fun shift(range: Float) {
        // A front glance is uniform in [-5, 5) degrees.
        holdYaw = if (random.nextFloat() < FRONT_CHANCE) {
            random.nextFloat() * FRONT_SPREAD * 2f - FRONT_SPREAD
        } else {
            // bias toward the opposite side so the glance actually travels
            val towardOpposite = (holdYaw > 0f) == (random.nextFloat() < SWITCH_CHANCE)
            val sign = if (towardOpposite) -1f else 1f
            sign * (MIN_GLANCE + random.nextFloat() * (range - MIN_GLANCE))
        }
        // Pitch falls in [-5, 6) degrees.
        holdPitch = PITCH_LOW + random.nextFloat() * (PITCH_HIGH - PITCH_LOW)
    }

    /**
     * Sets the aim. [quick] selects the snappier head spring; [nod] is a pitch
     * offset added on top of the written pitch.
     */
    fun aim(yaw: Float, pitch: Float, body: Float, quick: Boolean = false, nod: Float = 0f) {
        this.aimYaw = yaw
        this.aimPitch = pitch
        this.aimBody = body
        this.quick = quick
        this.nod = nod
    }

    /** Starts a greeting gesture on the time base that [greeting] will read. */
    fun wave(length: Double) {
        // Stored on the same base that greeting's time argument uses. A wavedNanos of 0 means no
        // wave has happened yet.
        waveAt = if (driven) LobbyScene.motionSeconds() else clock
        waveLength = length
        wavedNanos = System.nanoTime()
    }

    /**
     * True while the wave plays and for seconds after it ends. Undriven mode measures this by the
     * wall clock.
     */
    fun wavedWithin(seconds: Double): Boolean =
        if (wavedNanos == 0L) false
        else if (driven) LobbyScene.motionSeconds() - waveAt < waveLength + seconds
        else (System.nanoTime() - wavedNanos) / 1_000_000_000.0 < waveLength + seconds

    /**
     * 0..1 weight of the active wave at [time] (seconds): eased in/out around
     * the wave length.
     */
    fun greeting(time: Double): Float {
        if (waveAt < 0.0) return 0f
        val since = time - waveAt
        // Outside [0, length + 0.15] s the weight is 0.
        if (since < 0.0 || since > waveLength + GREET_OUT) return 0f
        val rise = Easing.smoothstep((since / GREET_IN).toFloat())
        // Fall starts at length - 0.35 and reaches 0 after 0.5 s, at length + 0.15. For length 2:
        // full weight at 0.3, fall from 1.65, zero at 2.15.
        val fall = 1f - Easing.smoothstep(((since - waveLength + GREET_HOLD_END) / 0.5).toFloat())
        return min(rise, fall)
    }

    /** Folds the greeting twist of [greeting] into the aim for this tick. */
    fun greet(weight: Float) {
        // Adds onto aimBody, which only aim resets. Call this after aim each tick, or the twist
        // stacks up.
        aimBody += GREET_TWIST * weight
    }

    /**
     * Steps the springs by [dt] seconds (clamped) toward the aim and writes the
     * result to [avatar]. If something else changed the avatar's rotations
     * since the last write, the springs re-seat on them first.
     */
    fun drive(avatar: LobbyAvatar, dt: Double) {
        val headNow = (avatar as C_74425583).getYHeadRot()
        val pitchNow = (avatar as C_42232651).lobbyXRot()
        val bodyNow = (avatar as C_74425583).getYBodyRot()

        // First drive seats the springs on the current rotations with zero velocity, so nothing
        // snaps.
        if (!synced) {
            yaw.adopt(headNow, false)
            pitch.adopt(pitchNow, false)
            body.adopt(bodyNow, false)
            bodyAim = bodyNow
            synced = true
        } else {
            // Small jumps keep the spring velocity; large ones reset it.
            if (headNow != wroteYaw) yaw.adopt(headNow, abs(LobbyMth.wrapDegrees(headNow - wroteYaw)) < 2f)
            // Strip the nod so it isn't adopted into the pitch spring.
            if (pitchNow != wrotePitch) pitch.adopt(pitchNow - nod, abs(pitchNow - wrotePitch) < 2f)
            if (bodyNow != wroteBody) {
                // Re-seat the lagged body target too.
                body.adopt(bodyNow, abs(LobbyMth.wrapDegrees(bodyNow - wroteBody)) < 2f)
                bodyAim = bodyNow
            }
        }

        // step the springs; the body target lags behind aimBody
        val h = dt.toFloat().coerceIn(0f, MAX_DT)
        val f = if (quick) QUICK_FREQUENCY else HEAD_FREQUENCY
        val z = if (quick) QUICK_DAMPING else HEAD_DAMPING
        // Aiming at value plus the wrapped difference takes the short way round. The spring value
        // itself may leave [-180, 180].
        yaw.step(yaw.value + LobbyMth.wrapDegrees(aimYaw - yaw.value), h, f, z)
        pitch.step(aimPitch, h, f, z)
        // Exponential lag: with h = 0.05, bodyAim covers 1 - exp(-0.05/0.22) ≈ 20% of the gap.
        bodyAim += LobbyMth.wrapDegrees(aimBody - bodyAim) * (1f - exp(-h / BODY_LAG))
        body.step(body.value + LobbyMth.wrapDegrees(bodyAim - body.value), h, BODY_FREQUENCY, BODY_DAMPING)

        wroteYaw = yaw.value
        // The nod is added after the spring and only the written pitch is clamped. The spring
        // itself is not.
        wrotePitch = (pitch.value + nod).coerceIn(-PITCH_LIMIT, PITCH_LIMIT)
        wroteBody = body.value
        avatar.setYHeadRot(wroteYaw)
        // Setting the previous-tick values too makes partial-tick interpolation read the same
        // rotation.
        avatar.setYHeadRotO(wroteYaw)
        avatar.setXRot(wrotePitch)
        avatar.setXRotO(wrotePitch)
        avatar.setYBodyRot(wroteBody)
        avatar.setYBodyRotO(wroteBody)
    }

    /**
     * A damped spring: damping 1 is critical, and below 1 it overshoots.
     */
    private class Spring {
        var value = 0f
        var velocity = 0f

        /** Substepped semi-implicit Euler so a large dt stays stable. */
        fun step(target: Float, dt: Float, frequency: Float, damping: Float) {
            var left = dt
            // Runs in substeps of at most 1/240 s. A dt of 0.1 takes 24 substeps, and the last one
            // may be shorter.
            while (left > 0f) {
                val h = min(left, SUBSTEP)
                val accel = frequency * frequency * (target - value) - 2f * damping * frequency * velocity
                velocity += accel * h
                value += velocity * h
                left -= h
            }
        }

        fun adopt(actual: Float, keepVelocity: Boolean) {
            value = actual
            if (!keepVelocity) velocity = 0f
        }
    }

    companion object {
        // ~1/240 s spring substep
        private const val SUBSTEP = 1f / 240f
        /** Upper bound of the time the driven glance loop is scheduled to. */
        private const val MAX_DRIVEN_SECONDS = 1e6
        // largest frame step the springs take at once
        private const val MAX_DT = 0.1f

        // below this jump (degrees) a re-seat keeps the spring's velocity
        private const val KEEP_SPEED = 2f

        // head spring
        private const val HEAD_FREQUENCY = 8f
        private const val HEAD_DAMPING = 0.7f
        // snappier head spring used when quick is set
        private const val QUICK_FREQUENCY = 13f
        private const val QUICK_DAMPING = 0.78f
        private const val BODY_FREQUENCY = 4.5f
        private const val BODY_DAMPING = 1f
        // time constant (seconds) of bodyAim's exponential lag
        private const val BODY_LAG = 0.22f
        private const val PITCH_LIMIT = 89f

        // glance hold durations (seconds): the first hold, then each following one
        private const val FIRST_HOLD_MIN = 0.6
        private const val FIRST_HOLD_MAX = 1.6
        private const val HOLD_MIN = 1.5
        private const val HOLD_MAX = 3.8
        // chance of a near-front glance and its spread (degrees); otherwise a side glance
        private const val FRONT_CHANCE = 0.35f
        private const val FRONT_SPREAD = 5f
        // chance of switching to the opposite side; smallest side glance (degrees)
        private const val SWITCH_CHANCE = 0.7f
        private const val MIN_GLANCE = 10f
        // glance pitch band (degrees)
        private const val PITCH_LOW = -5f
        private const val PITCH_HIGH = 6f

        // breathing amplitude (degrees) and rate
        private const val BREATH_YAW = 0.8
        private const val BREATH_YAW_RATE = 0.9
        private const val BREATH_PITCH = 0.6
        private const val BREATH_PITCH_RATE = 1.3

        // greeting envelope (seconds)
        private const val GREET_IN = 0.3
        private const val GREET_HOLD_END = 0.35
        private const val GREET_OUT = 0.15
        /** degrees of body turn at full greeting weight. */
        private const val GREET_TWIST = 5f
    }
}
