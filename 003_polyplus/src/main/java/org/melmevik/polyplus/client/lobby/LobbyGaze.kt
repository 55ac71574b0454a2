package org.melmevik.polyplus.client.lobby

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.coerceIn
import net.minecraft.class_3532
import org.melmevik.polyplus.client.utils.Easing

/**
 * A lobby avatar's idle gaze: a wandering glance with a little breath on top,
 * and spring-driven head, pitch and body turns written back onto the avatar.
 */
internal class LobbyGaze(private val seed: Int) {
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

    private var clock = -1.0
    private var shiftAt = 0.0
    private var holdYaw = 0f
    private var holdPitch = 0f

    private val phase = random.nextDouble(0.0, 2 * PI)
    var wanderYaw = 0f
        private set
    var wanderPitch = 0f
        private set

    /** When set, the glance schedule is replayed from the seed against the
     *  clock it is fed, so that clock may also run backwards; waves are then
     *  timed by the scene's motion clock. */
    var driven = false

    /** The idle glance plus its breath, recomputed from [time]. */
    fun wander(time: Double, range: Float, anchor: Double = time) {
        if (driven) {
            // Random draws can't be undone, so a clock that is unset or has gone backwards reseeds
            // and replays the glance schedule from the start up to time.
            if (clock < 0.0 || time < clock) restart(anchor)
            // Caps the catch-up loop: at the shortest hold of 1.5 s, at most about 667,000 shifts
            // are replayed.
            val settling = time.coerceAtMost(MAX_DRIVEN_SECONDS)
            while (settling >= shiftAt) {
                shift(range)
                shiftAt += random.nextDouble(HOLD_MIN, HOLD_MAX)
            }
        } else {
            // Undriven, only a jump back of more than a second restarts the schedule, without
            // reseeding; smaller backward steps keep the current glance.
            if (clock < 0.0 || time < clock - 1.0) {
                shiftAt = time + random.nextDouble(FIRST_HOLD_MIN, FIRST_HOLD_MAX)
                holdYaw = 0f
                holdPitch = 0f
            }
            if (time >= shiftAt) {
                shift(range)
                shiftAt = time + random.nextDouble(HOLD_MIN, HOLD_MAX)
            }
        }
        clock = time
        // Breath sits on top of the held glance: yaw sways ±0.8° with a period of about 7.0 s (2π
        // / 0.9), pitch ±0.6° every 4.8 s or so.
        wanderYaw = holdYaw + (sin(time * BREATH_YAW_RATE + phase) * BREATH_YAW).toFloat()
        wanderPitch = holdPitch + (sin(time * BREATH_PITCH_RATE + phase * 0.7) * BREATH_PITCH).toFloat()
    }

    private fun restart(anchor: Double) {
        random = Random(seed)
        // skip the draw the phase took, so the replay matches the first run
        random.nextDouble(0.0, 2 * PI)
        shiftAt = anchor + random.nextDouble(FIRST_HOLD_MIN, FIRST_HOLD_MAX)
        holdYaw = 0f
        holdPitch = 0f
    }

    private fun shift(range: Float) {
        val amplitude = range
        holdYaw = if (random.nextFloat() < FRONT_CHANCE) {
            (random.nextFloat() * FRONT_SPREAD * 2f) - FRONT_SPREAD
        } else {
            // Yields -1 when a positive glance switches (70%) or a zero or negative one stays; so
            // 70% of side glances land opposite a positive glance, and 70% go positive otherwise.
            val side = if ((holdYaw > 0f) == (random.nextFloat() < SWITCH_CHANCE)) -1f else 1f
            // The magnitude runs from MIN_GLANCE up to range, e.g. 10° to 30° for a range of 30.
            side * (MIN_GLANCE + random.nextFloat() * (amplitude - MIN_GLANCE))
        }
        holdPitch = PITCH_LOW + random.nextFloat() * (PITCH_HIGH - PITCH_LOW)
    }

    /** Aims the head: absolute yaw/pitch, a quicker spring when [quick], and
     *  an additive nod. The follow is a second-order spring, so a target
     *  change leaves no jump behind. */
    fun aim(yaw: Float, pitch: Float, body: Float, quick: Boolean = false, nod: Float = 0f) {
        aimYaw = yaw
        aimPitch = pitch
        aimBody = body
        this.quick = quick
        this.nod = nod
    }

    private var waveAt = -1.0
    private var waveLength = 0.0
    private var wavedNanos = 0L

    /** Records when a greeting wave starts and how long it lasts. */
    fun wave(length: Double) {
        // greeting must be fed the same clock chosen here: the scene's motion clock when driven,
        // else the last wander time.
        waveAt = if (driven) LobbyScene.motionSeconds() else clock
        waveLength = length
        wavedNanos = System.nanoTime()
    }

    /** Whether a wave is still going or ended less than [seconds] ago. */
    fun wavedWithin(seconds: Double) = when {
        // A zero stamp means no wave has been recorded yet.
        wavedNanos == 0L -> false
        driven -> LobbyScene.motionSeconds() - waveAt < waveLength + seconds
        else -> (System.nanoTime() - wavedNanos) / 1_000_000_000.0 < waveLength + seconds
    }

    /** The wave's lift, 0 at rest and 0 again once the wave is over. */
    fun greeting(time: Double): Float {
        if (waveAt < 0.0) return 0f
        val age = time - waveAt
        if (age < 0.0 || age > waveLength + GREET_OUT) return 0f
        val rise = Easing.smoothstep((age / GREET_IN).toFloat())
        // The fall's argument is 0 at age = waveLength - 0.35 and 1 at waveLength + 0.15, the
        // cutoff on the line above; for a 2 s wave the lift rises over 0.3 s and falls from 1.65 s
        // to 2.15 s.
        val fall = 1f - Easing.smoothstep(((age - waveLength + GREET_HOLD_END) / 0.5).toFloat())
        return minOf(rise, fall)
    }

    /** Twists the body aim a little, scaled by [weight]. */
    fun greet(weight: Float) {
        // Adds to the aim, so it must follow each aim call; repeated calls without aim keep
        // twisting further.
        aimBody += GREET_TWIST * weight
    }

    /** Adopts any outside change to the avatar's head, pitch and body, steps
     *  the springs and writes the result back onto the avatar. */
    fun drive(avatar: LobbyAvatar, dt: Double) {
        val headYaw = avatar.field_6241
        val headPitch = avatar.method_36455()
        val bodyYaw = avatar.field_6283
        // The first drive starts every spring at the avatar's own pose with no velocity.
        if (!synced) {
            yaw.adopt(headYaw, carry = false)
            pitch.adopt(headPitch, carry = false)
            body.adopt(bodyYaw, carry = false)
            bodyAim = bodyYaw
            synced = true
        } else {
            // A change not made by the last write came from outside; one under KEEP_SPEED keeps
            // the spring's velocity, a larger one is a jump and stops it.
            if (headYaw != wroteYaw) {
                val kept = abs(class_3532.method_15393(headYaw - wroteYaw)) < KEEP_SPEED
                yaw.adopt(headYaw, carry = kept)
            }
            if (headPitch != wrotePitch) {
                val kept = abs(headPitch - wrotePitch) < KEEP_SPEED
                // The nod is added when writing, so it is taken off here or it would build up
                // frame after frame.
                pitch.adopt(headPitch - nod, carry = kept)
            }
            if (bodyYaw != wroteBody) {
                val kept = abs(class_3532.method_15393(bodyYaw - wroteBody)) < KEEP_SPEED
                body.adopt(bodyYaw, carry = kept)
                bodyAim = bodyYaw
            }
        }
        // A stalled frame advances at most 0.1 s, so the springs don't overshoot; a negative dt
        // steps nothing.
        val step = dt.toFloat().coerceIn(0f, MAX_DT)
        val frequency = if (quick) QUICK_FREQUENCY else HEAD_FREQUENCY
        val damping = if (quick) QUICK_DAMPING else HEAD_DAMPING
        yaw.step(yaw.value + class_3532.method_15393(aimYaw - yaw.value), step, frequency, damping)
        pitch.step(aimPitch, step, frequency, damping)
        // The body aim eases toward its target as an exponential lag, and the
        // body spring then follows that aim.
        bodyAim += class_3532.method_15393(aimBody - bodyAim) *
            (1f - exp(-step / BODY_LAG)).toFloat()
        // At dt 0.05 the body aim closes about 20% of its remaining gap (1 - e^(-0.05/0.22)).
        body.step(body.value + class_3532.method_15393(bodyAim - body.value), step, BODY_FREQUENCY, BODY_DAMPING)

        wroteYaw = yaw.value
        // The nod is applied after the spring, then pitch is held within ±89°.
        wrotePitch = (pitch.value + nod).coerceIn(-PITCH_LIMIT, PITCH_LIMIT)
        wroteBody = body.value
        avatar.field_6241 = wroteYaw
        avatar.field_6259 = wroteYaw
        avatar.method_36457(wrotePitch)
        avatar.field_6004 = wrotePitch
        avatar.field_6283 = wroteBody
        avatar.field_6220 = wroteBody
    }

    /** A damped spring that carries its angular velocity across a retarget, so
     *  changing the aim mid-turn never snaps. */
    private class Spring {
        var value = 0f
        var velocity = 0f

        fun step(target: Float, dt: Float, frequency: Float, damping: Float) {
            // accelRate is frequency squared and dampRate 2·damping·frequency; damping 1 turns
            // with no overshoot.
            val accelRate = frequency * frequency
            val dampRate = 2f * damping * frequency
            var remaining = dt
            // Fixed substeps of 1/240 s keep the integration stable at any frame rate; a 0.1 s
            // step runs 24 of them.
            while (remaining > 0f) {
                val h = minOf(remaining, SUBSTEP)
                val accel = accelRate * (target - value) - dampRate * velocity
                velocity += accel * h
                value += velocity * h
                remaining -= h
            }
        }

        fun adopt(actual: Float, carry: Boolean) {
            value = actual
            // carry keeps the velocity, so a small outside nudge doesn't stall a turn in progress.
            if (!carry) velocity = 0f
        }
    }

    companion object {
        private const val SUBSTEP = 1f / 240f
        private const val MAX_DRIVEN_SECONDS = 1_000_000.0
        private const val MAX_DT = 0.1f
        private const val KEEP_SPEED = 2f
        private const val HEAD_FREQUENCY = 8f
        private const val HEAD_DAMPING = 0.7f
        private const val QUICK_FREQUENCY = 13f
        private const val QUICK_DAMPING = 0.78f
        private const val BODY_FREQUENCY = 4.5f
        private const val BODY_DAMPING = 1f
        private const val BODY_LAG = 0.22f
        private const val PITCH_LIMIT = 89f
        private const val FIRST_HOLD_MIN = 0.6
        private const val FIRST_HOLD_MAX = 1.6
        private const val HOLD_MIN = 1.5
        private const val HOLD_MAX = 3.8
        private const val FRONT_CHANCE = 0.35f
        private const val FRONT_SPREAD = 5f
        private const val SWITCH_CHANCE = 0.7f
        private const val MIN_GLANCE = 10f
        private const val PITCH_LOW = -5f
        private const val PITCH_HIGH = 6f
        private const val BREATH_YAW = 0.8
        private const val BREATH_YAW_RATE = 0.9
        private const val BREATH_PITCH = 0.6
        private const val BREATH_PITCH_RATE = 1.3
        private const val GREET_IN = 0.30
        private const val GREET_HOLD_END = 0.35
        private const val GREET_OUT = 0.15
        private const val GREET_TWIST = 5f
    }
}
