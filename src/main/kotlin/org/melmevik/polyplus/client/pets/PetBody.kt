/*
 * Keeps each pet's current and previous tick pose so rendering can blend between them. alpha turns
 * the time since lastTick into a 0..1 fraction of the 0.05 s tick; for example, 0.025 s later
 * gives 0.5. The render and look methods then interpolate each value by that fraction. place
 * writes both copies at once, so the next frame draws no slide from the old spot, and appear
 * scales a newly shown pet up over 0.3 s.
 */
package org.melmevik.polyplus.client.pets

import net.minecraft.class_638
import java.lang.ref.WeakReference
import kotlin.math.pow

/**
 * The per-pet client mirror kept to draw smooth motion between 50 ms ticks.
 */
internal class PetBody(seed: Long) {
    /**
     * Held weakly, so this body does not keep a level reachable on its own.
     */
    var level: WeakReference<class_638>? = null
    var spawned = false

    var x = 0.0; var y = 0.0; var z = 0.0
    var prevX = 0.0; var prevY = 0.0; var prevZ = 0.0
    var vx = 0.0; var vy = 0.0; var vz = 0.0
    var yaw = 0f
    var prevYaw = 0f
    var pitch = 0f
    var prevPitch = 0f
    var headYaw = 0f
    var prevHeadYaw = 0f
    var headPitch = 0f
    var prevHeadPitch = 0f
    var moveYaw = 0f
    var onGround = false
    var inWater = false
    var ticks = 0
    var tickIndex = 0L
    var lastTick = 0.0        // seconds of the most recent tick
    var lastSeen = 0.0

    /** Mirrored simulation state. */
    var mode = 0f
    var action = 0f
    var speed = 0f
    var distance = 0f
    var visible = false
    var mood = 0f
    var arrived = false
    var limb = 0f
    var gait = false
    var headStable = 0
    var stableHeadYaw = 0f
    /**
     * NaN means no appearance animation is running, and appear then returns full scale.
     */
    var appearAt = Double.NaN
    var unloadedSince = Double.NaN
    var footingAt = Int.MIN_VALUE
    var footingX = 0.0
    var footingZ = 0.0
    var footingClear = true

    /** Latest interaction order. */
    val directive = PetDirective()
    val mind = PetMind(seed)
    /**
     * The top 53 bits of the seed divided by 2^53 give a fraction in [0, 1), which is scaled to an
     * angle from 0 up to 2π radians.
     */
    val phase = (seed ushr 11) / 9_007_199_254_740_992.0 * Math.PI * 2.0

    /** Fraction of a tick that has elapsed since the last one, for smooth rendering. */
    fun alpha(now: Double): Float =
        ((now - lastTick) / 0.05).toFloat().coerceIn(0f, 1f)

    fun renderX(alpha: Float): Double = prevX + (x - prevX) * alpha
    fun renderY(alpha: Float): Double = prevY + (y - prevY) * alpha
    fun renderZ(alpha: Float): Double = prevZ + (z - prevZ) * alpha
    fun renderYaw(alpha: Float): Float =
        prevYaw + PetSimulation.wrapDegrees(yaw - prevYaw) * alpha
    fun renderPitch(alpha: Float): Float =
        prevPitch + (pitch - prevPitch) * alpha
    fun lookYaw(alpha: Float): Float {
        // Head yaw is blended on its own, then returned relative to the blended body yaw.
        val head = prevHeadYaw + PetSimulation.wrapDegrees(headYaw - prevHeadYaw) * alpha
        return PetSimulation.wrapDegrees(head - renderYaw(alpha))
    }
    fun lookPitch(alpha: Float): Float =
        prevHeadPitch + (headPitch - prevHeadPitch) * alpha

    /** Eased appearance scale, 1.0 once the pet has settled. */
    fun appear(now: Double): Float {
        if (appearAt.isNaN()) return 1f
        val t = ((now - appearAt) / 0.3).toFloat()
        // Clearing appearAt once the 0.3 s are over lets later calls return 1 at the first check.
        // At t = 0.5 the ease gives 1 - 0.5³ = 0.875, which is a scale of 0.9125.
        if (t >= 1f) { appearAt = Double.NaN; return 1f }
        val eased = 1f - (1f - t.coerceAtLeast(0f)).pow(3)
        // Grows from a small size rather than from nothing.
        return 0.3f + 0.7f * eased
    }

    /** Shifts the mood by [amount], clamped to -1..1. */
    fun cheer(amount: Float) { mood = (mood + amount).coerceIn(-1f, 1f) }

    /** Moves the body to a known world pose. */
    fun place(x: Double, y: Double, z: Double, yaw: Float) {
        this.x = x; this.y = y; this.z = z
        prevX = x; prevY = y; prevZ = z
        this.yaw = yaw; prevYaw = yaw
        headYaw = yaw; prevHeadYaw = yaw
        headPitch = 0f; prevHeadPitch = 0f
        pitch = 0f; prevPitch = 0f
        limb = 0f; gait = false
        headStable = 0; stableHeadYaw = yaw
        vx = 0.0; vy = 0.0; vz = 0.0
    }

}
