/*
 * Turns the camera's view into a wave-front description that terrain code reads through the static
 * accessors. view stores the horizontal look direction, the horizontal distance where the wave
 * starts, and a travelled distance from the wave clock. distance and vector read that stored value
 * afterward. vector hands out zeros whenever the lobby terrain is inactive.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.world.phys.Vec3
import org.joml.Vector4f
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlin.math.tan

internal object LobbyWaveState {
    const val SPEED = 28.0f
    private const val LEVEL_EPSILON = 1.0e-4
    private const val STEEP = 1.5707

    /**
     * Replaced whole on each view call rather than mutated, and volatile so readers on another
     * thread see the latest vector.
     */
    @Volatile
    private var frame = Vector4f()

    @JvmStatic
    fun active(): Boolean = LobbyScene.terrainActive()

    @JvmStatic
    fun seconds(): Float = LobbyScene.waveClock()

    @JvmStatic
    fun aim(): Float = LobbyScene.waveAim()

    /**
     * Returns a copy so callers cannot change the stored frame.
     */
    @JvmStatic
    fun vector(): Vector4f = if (active()) Vector4f(frame) else Vector4f()

    fun view(look: Vec3, fov: Float) {
        val distance = aim().toDouble()
        // The epsilon keeps the division below finite when looking straight up or down.
        val level = sqrt(look.x * look.x + look.z * look.z) + LEVEL_EPSILON
        val aimAlong = level * distance
        // Angle of the bottom edge of the view below the horizon.
        val dip = atan2(-look.y, level) + Math.toRadians(fov / 2.0)
        val start = when {
            dip <= 0.0 -> aimAlong
            dip >= STEEP -> 0.0
            else -> (-look.y * distance / tan(dip)).coerceIn(0.0, aimAlong)
        }
        frame = Vector4f((look.x / level).toFloat(), (look.z / level).toFloat(), start.toFloat(), seconds() * SPEED)
    }

    fun distance(x: Double, z: Double, camera: Vec3): Double {
        val wave = frame
        // Distance ahead of the camera along the look direction, past the start, clamped at zero
        // for points behind the start.
        return ((x - camera.x) * wave.x + (z - camera.z) * wave.y - wave.z).coerceAtLeast(0.0)
    }
}
