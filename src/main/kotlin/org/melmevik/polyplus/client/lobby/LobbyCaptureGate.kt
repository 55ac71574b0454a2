package org.melmevik.polyplus.client.lobby

import net.minecraft.client.player.LocalPlayer
import org.melmevik.oneconfig.api.platform.v1.Platform
import kotlin.math.hypot

/**
 * Tracks whether the player is calm: not fighting, not moving fast and not short on frames.
 */
object LobbyCaptureGate {

    /** Minimum gap between catch-up steps. */
    private const val CATCH_UP_NANOS = 25_000_000L

    private const val COMBAT_TICKS = 200
    private const val SPEED_WINDOW = 20
    private const val FAST_BLOCKS = 10.0
    private const val MIN_FPS = 20

    /** share of the running baseline a frame rate may fall to and still pass. */
    private const val FPS_DROP = 0.6
    private const val FPS_EASE = 0.01

    /**
     * Ring of the last SPEED_WINDOW feet positions; once full, the slot after head holds the
     * oldest entry.
     */
    private val trailX = IntArray(SPEED_WINDOW)
    private val trailZ = IntArray(SPEED_WINDOW)
    private var trailed = 0
    private var head = 0

    /** Ticks since the player was last hurt, capped at [COMBAT_TICKS]. */
    private var sinceHurt = COMBAT_TICKS
    private var fps = 0
    private var baseline = 0.0
    private var lastStep = 0L

    var calm = true
        private set

    fun tick(player: LocalPlayer) {
        val feet = LobbyCompat.feet(player)
        val index = (head + 1) % SPEED_WINDOW
        // Blocks covered over the last 20 ticks, zero until the ring has filled, so moving more
        // than 10 blocks in that span is fast.
        val speed = if (trailed >= SPEED_WINDOW) hypot((feet.x - trailX[index]).toDouble(), (feet.z - trailZ[index]).toDouble()) else 0.0
        head = index
        trailX[head] = feet.x
        trailZ[head] = feet.z
        if (trailed < SPEED_WINDOW) trailed++

        sinceHurt = (sinceHurt + 1).coerceAtMost(COMBAT_TICKS)
        if (player.hurtTime > 0) sinceHurt = 0

        // Low or sharply dropping frame rate against a slowly eased baseline.
        val measured = runCatching { Platform.compatibility().fps() }.getOrDefault(0)
        // With a baseline of 100, a reading of 55 falls below 60 and fails; a reading of 0 never
        // fails.
        val floundering = measured in 1 until MIN_FPS || (baseline > 0 && measured > 0 && measured < baseline * FPS_DROP)
        // The baseline eases 1% of the gap toward each reading.
        if (measured > 0) baseline = if (baseline <= 0) measured.toDouble() else baseline + (measured - baseline) * FPS_EASE
        fps = measured

        calm = !floundering && sinceHurt >= COMBAT_TICKS && speed <= FAST_BLOCKS
    }

    /**
     * The trail refills before speed counts again; the frame rate baseline is kept.
     */
    fun reset() {
        trailed = 0
        sinceHurt = COMBAT_TICKS
        calm = true
    }

    /** True at most once per [CATCH_UP_NANOS]. */
    fun spread(): Boolean {
        val now = System.nanoTime()
        if (now - lastStep < CATCH_UP_NANOS) return false
        lastStep = now
        return true
    }
}
