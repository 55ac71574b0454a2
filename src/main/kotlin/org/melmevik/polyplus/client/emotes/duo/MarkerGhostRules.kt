/*
 * Pure rules for the marker ghost: pose timing, fade-in fraction, staleness of a mark, the tint,
 * and the space around the spot where the camera hides the ghost.
 */
package org.melmevik.polyplus.client.emotes.duo

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.math.roundToLong

@StabilityInferred(parameters = 1)
internal object MarkerGhostRules {
    const val APPEAR_MS: Long = 600

    const val STALE_MS: Long = 500

    private const val IDLE_TINT: Int = 0x8AD4FF
    private const val READY_TINT: Int = 0x7BE495

    /**
     * A negative delay counts as zero; a delay of 0.5 s gives (0.5 + 0.15) × 1000 = 650 ms.
     */
    fun poseMillis(delaySeconds: Float): Long = (((delaySeconds.coerceAtLeast(0f)) + POSE_LEAD_SECONDS) * MS_PER_SECOND).roundToLong()

    fun appear(elapsedMs: Long): Double = (elapsedMs.toDouble() / APPEAR_MS).coerceIn(0.0, 1.0)

    /**
     * Marks from the future are stale; marked at 1000, now 1500 is fresh, 1501 is not.
     */
    fun fresh(markedAt: Long, now: Long): Boolean {
        if (markedAt > now) return false
        val age = now - markedAt
        return age in 0..STALE_MS
    }

    /**
     * Vertical cylinder of radius 0.7 reaching 0.5 below to 2.0 above the spot; the camera 0.5
     * across and 1.6 up is inside.
     */
    fun surrounds(
        cameraX: Double,
        cameraY: Double,
        cameraZ: Double,
        x: Double,
        y: Double,
        z: Double,
    ): Boolean {
        val dx = cameraX - x
        val dz = cameraZ - z
        return dx * dx + dz * dz < CLEARANCE * CLEARANCE && cameraY >= y - BELOW && cameraY <= y + HEIGHT
    }

    fun tint(ready: Boolean): Int = if (ready) READY_TINT else IDLE_TINT

    private const val POSE_LEAD_SECONDS: Float = 0.15f
    private const val MS_PER_SECOND: Float = 1_000f
    private const val CLEARANCE: Double = 0.7
    private const val BELOW: Double = 0.5
    private const val HEIGHT: Double = 2.0
}
