/*
 * Holds one rendered player's signal values and the per-tick history needed to derive them. Each
 * tick, begin() measures movement against the last position, smooths ground speed and returns the
 * elapsed ticks. airborne, edges, takeoff and timeOfDay then update their own state and raise
 * event bits. At render time interpolate() blends the previous and current tick into the values
 * array. events() lets up to four readers each pull the event bits they have not yet seen.
 */
package org.melmevik.polyplus.client.cosmetics.signals

import java.lang.ref.WeakReference
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * One rendered player's current signals.
 */
class PlayerSignalRecord {
    /**
     * Slots are indexed by signal id. interpolate fills 17, 18, 19 and 23, and the rest are
     * written through set.
     */
    internal val values = FloatArray(24)

    // Event flags
    private val raisedSerial = IntArray(EVENT_BITS)
    private val raisedNanos = LongArray(EVENT_BITS)
    /**
     * This holds one slot per reader, so the reader argument of events() must be 0 to 3.
     */
    private val readerSerial = IntArray(4)
    private var eventSerial = 0

    internal var tick = 0

    internal var seen = 0L

    internal var airTicks = 0

    internal var swings = 0

    // Set on death until a fresh entity raises the respawn event.
    private var died = false
    /**
     * Weak references keep the record from holding an entity or level alive. Both are compared by
     * identity.
     */
    private var entityRef: WeakReference<Any?>? = null
    private var levelRef: WeakReference<Any?>? = null
    private var lastX = 0.0
    private var lastY = 0.0
    private var lastZ = 0.0
    private var lastYaw = 0f

    /**
     * This is a ring buffer of the latest ground speeds, and speedCount says how many slots are
     * filled.
     */
    private val speeds = FloatArray(SMOOTHING_TICKS)
    private var speedCount = 0
    private var speedIndex = 0

    private var hurtTime = 0
    private var deathTime = 0
    private var sleeping = false

    private var jumpEntity: WeakReference<Any?>? = null
    private var jumpTick = 0
    private var jumpY = 0.0
    private var jumpGrounded = false
    private var jumpRising = false

    private var prevGround = 0f
    private var curGround = 0f
    private var prevVertical = 0f
    private var curVertical = 0f
    private var prevYawSpeed = 0f
    private var curYawSpeed = 0f
    // Interpolating a wrapped 0-1 fraction directly turns into a backwards spin exactly when it
    // rolls over. We interpolate across the seam by treating a roll as [end + 1]
    // and wrap the result at the end.
    private var prevTime = 0f
    private var curTime = 0f

    fun get(signal: Int): Float = values[signal]
    fun flag(signal: Int): Boolean = values[signal] != 0f

    fun query(index: Int): Float = values[index]

    fun query(name: String): Float {
        val idx = PlayerSignals.queryIndex(name)
        // Unknown names read as 0 and never throw.
        return if (idx < 0) 0f else values[idx]
    }

    /**
     * Bitmask of the event signals that were raised since the last call with the same
     * [reader]. A bit is only reported within [EVENT_LIFETIME_NANOS] of when the event
     * was raised.
     */
    fun events(reader: Int): Int {
        val last = readerSerial[reader]
        // A reader already at the current serial gets 0 without the bit loop running.
        if (last == eventSerial) return 0
        readerSerial[reader] = eventSerial
        val now = System.nanoTime()
        var mask = 0
        for (bit in 0 until EVENT_BITS) {
            // The comparison is done by subtraction so it still orders serials after Int overflow.
            // Example: a reader last at 3 and a bit raised at serial 5 is reported, but only if it
            // was raised under a second ago.
            if (raisedSerial[bit] - last > 0 && now - raisedNanos[bit] <= EVENT_LIFETIME_NANOS) {
                mask = mask or (1 shl bit)
            }
        }
        return mask
    }

    /**
     * This is true only when this exact entity object was already processed at this tick.
     */
    internal fun isTracking(entity: Any, tick: Int): Boolean =
        entityRef?.get() === entity && this.tick == tick

    /*
    * Returns the elapsed game ticks since the last call, or 0 when tracking starts over
    * (a different entity or level).
    */
    internal fun begin(entity: Any, level: Any, tick: Int, x: Double, y: Double, z: Double, yaw: Float): Int {
        val fresh = entityRef?.get() !== entity
        val previousLevel = levelRef?.get()
        val levelChanged = previousLevel != null && previousLevel !== level
        // First sighting = respawned.
        if (fresh && died) { raise(8); died = false }
        // A level change is raised as its own event instead of being counted as movement.
        if (levelChanged) raise(16)

        // Tracking continues only for the same entity in the same, already known level. Anything
        // else resets the smoothing and state baselines.
        val duplicate = !fresh && !levelChanged && previousLevel != null
        val elapsed: Int
        if (duplicate) {
            // Example: ticks 100 then 102 give 2. A second call in the same tick counts as 1, so
            // the rate below stays finite.
            elapsed = maxOf(1, tick - this.tick)
        } else {
            if (fresh) entityRef = WeakReference(entity)
            if (previousLevel !== level) levelRef = WeakReference(level)
            speedCount = 0
            speedIndex = 0
            airTicks = 0
            hurtTime = 0
            deathTime = 0
            sleeping = false
            elapsed = 0
        }
        this.tick = tick

        var dx = 0.0
        var dz = 0.0
        var ground = 0f
        var vertical = 0f
        var yawSpeed = 0f
        if (elapsed > 0) {
            dx = x - lastX; dz = z - lastZ
            // Movement is scaled to a per-20-tick rate. Example: dx 0.6 and dz 0.8 over 2 ticks
            // give a distance of 1.0, times 10, for a ground speed of 10.
            val rate = 20.0 / elapsed
            ground = (sqrt(dx * dx + dz * dz) * rate).toFloat()
            vertical = ((y - lastY) * rate).toFloat()
            // Example: yaw going from 350 to 10 gives a raw delta of -340, which wraps to 20 and
            // avoids a false fast spin.
            yawSpeed = (wrapDegrees(yaw - lastYaw) * rate).toFloat()
            speeds[speedIndex] = ground
            speedIndex = (speedIndex + 1) % SMOOTHING_TICKS
            if (speedCount < SMOOTHING_TICKS) speedCount++
        }
        lastX = x; lastY = y; lastZ = z; lastYaw = yaw
        var avgGround = 0f
        if (speedCount > 0) {
            // Only the filled slots are averaged, so right after a reset the first sample stands
            // alone.
            for (i in 0 until speedCount) avgGround += speeds[i]
            avgGround /= speedCount
        }
        // A fresh baseline owns the slot. Don't open an interpolation window from zero.
        if (elapsed == 0) {
            prevGround = avgGround
            prevVertical = vertical
            prevYawSpeed = yawSpeed
        } else {
            prevGround = curGround
            prevVertical = curVertical
            prevYawSpeed = curYawSpeed
        }
        curGround = avgGround
        curVertical = vertical
        curYawSpeed = yawSpeed

        return elapsed
    }

    /**
     * Counts the ticks spent in the air, reset once on the ground.
     */
    internal fun airborne(airborne: Boolean, elapsed: Int) {
        // Example: 2 air ticks followed by elapsed 3 gives 5. An elapsed of 0 still counts 1.
        airTicks = if (airborne) airTicks + maxOf(1, elapsed) else 0
    }

    // Raises events on the rising edges of the hurt, death and sleep states.
    internal fun edges(hurtTime: Int, deathTime: Int, sleeping: Boolean) {
        var mask = 0
        // Only rising values count as edges. hurtTime growing sets bit 1, deathTime leaving 0 sets
        // bit 4 and arms died for begin's respawn event, and sleep starting sets 0x20.
        if (hurtTime > this.hurtTime) mask = mask or 1
        if (deathTime > 0 && this.deathTime == 0) {
            mask = mask or 4
            died = true
        }
        if (sleeping && !this.sleeping) mask = mask or 0x20
        raise(mask)
        this.hurtTime = hurtTime
        this.deathTime = deathTime
        this.sleeping = sleeping
    }

    /**
     * Raises the jump event when the entity leaves the ground and starts rising.
     */
    internal fun takeoff(entity: Any, tick: Int, y: Double, grounded: Boolean, free: Boolean) {
        val current = jumpEntity?.get()
        // A new entity only records a baseline, so its first sighting never raises a jump.
        if (current !== entity) {
            jumpEntity = WeakReference(entity)
            jumpTick = tick
            jumpY = y
            jumpGrounded = grounded
            jumpRising = false
            return
        }
        // A repeated call in the same tick is ignored, so jumpY and jumpGrounded keep the previous
        // tick's values.
        if (tick == jumpTick) return
        jumpTick = tick
        val rising = !grounded && free && y > jumpY
        // The jump bit 64 is raised only on the first rising tick that follows a grounded tick.
        // Example: grounded at y 64, then airborne and free at y 64.42, raises it once.
        if (rising && !jumpRising && jumpGrounded) raise(64)
        jumpRising = rising
        jumpGrounded = grounded
        jumpY = y
    }

    /** Keeps the previous and current time-of-day fraction for interpolation. */
    internal fun timeOfDay(fraction: Float, elapsed: Int) {
        // With elapsed 0 the baseline is reset, so interpolation never starts from a stale
        // fraction.
        prevTime = if (elapsed == 0) fraction else curTime
        curTime = fraction
    }

    /**
     * Booleans are stored as 1 or 0, and flag() reads them back.
     */
    internal operator fun set(signal: Int, value: Boolean) { values[signal] = if (value) 1f else 0f }
    internal operator fun set(signal: Int, value: Float) { values[signal] = value }

    // Records the events in the mask under a new serial.
    internal fun raise(mask: Int) {
        if (mask == 0) return
        // All bits in one mask share one new serial.
        eventSerial++
        val now = System.nanoTime()
        for (bit in 0 until EVENT_BITS) {
            if ((mask and (1 shl bit)) != 0) {
                raisedSerial[bit] = eventSerial
                raisedNanos[bit] = now
            }
        }
    }

    fun copyInto(out: FloatArray, offset: Int = 0) {
        // This copies indices 0 through 22 into out, starting at offset.
        values.copyInto(out, offset, 0, 23)
    }

    internal val groundSpeed: Float get() = curGround
    internal val verticalSpeed: Float get() = curVertical

    internal fun interpolate(partialTick: Float) {
        val t = partialTick.coerceIn(0f, 1f)
        values[17] = prevGround + (curGround - prevGround) * t
        values[18] = prevVertical + (curVertical - prevVertical) * t
        values[23] = prevYawSpeed + (curYawSpeed - prevYawSpeed) * t
        // Example: prev 0.95, cur 0.05 and t 0.5 give end 1.05, then a time of 1.0, which wraps to
        // 0.0.
        val end = if (curTime < prevTime) curTime + 1f else curTime
        val time = prevTime + (end - prevTime) * t
        values[19] = if (time >= 1f) time - 1f else time
    }

    // Wraps an angle into [-180, 180).
    private fun wrapDegrees(degrees: Float): Float {
        // Kotlin's % keeps the dividend's sign, so both ends are corrected. Example: 350 becomes
        // -10, and -190 becomes 170.
        var wrapped = degrees % 360f
        if (wrapped >= 180f) wrapped -= 360f
        if (wrapped < -180f) wrapped += 360f
        return wrapped
    }

    /**
     * EVENT_BITS must cover the highest raised bit, 64, which is bit 6.
     */
    private companion object {
        /** Samples averaged for ground speed. */
        const val SMOOTHING_TICKS = 3

        /** Number of event signals. */
        const val EVENT_BITS = 7

        /** How long a raised event stays reportable. */
        const val EVENT_LIFETIME_NANOS = 1_000_000_000L
    }
}
