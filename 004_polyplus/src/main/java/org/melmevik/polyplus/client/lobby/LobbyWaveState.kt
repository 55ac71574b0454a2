/*
 * Holds one view-dependent set of four values for the lobby wave effect, built by view from the
 * camera's look vector and field of view. vector returns a copy of that set, or all zeros when
 * terrain is inactive. distance measures how far a horizontal point lies past the near edge along
 * the stored heading.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.jvm.JvmStatic
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlin.math.tan
import net.minecraft.unmapped.C_94584382
import org.joml.Vector4f

object LobbyWaveState {

    const val SPEED: Float = 28.0f
    /**
     * view replaces this with a new vector each time rather than mutating it, so readers never see
     * a half-written set.
     */
    @Volatile private var frame: Vector4f = Vector4f(0f, 0f, 0f, 0f)

    @JvmStatic fun active(): Boolean = LobbyScene.terrainActive()
    @JvmStatic fun seconds(): Float = LobbyScene.waveClock()
    @JvmStatic fun aim(): Float = LobbyScene.waveAim()

    @JvmStatic
    fun vector(): Vector4f = if (active()) Vector4f(frame) else Vector4f(0f, 0f, 0f, 0f)

    fun view(look: C_94584382, fov: Float) {
        val distance = aim()
        // keeps a straight-down look from dividing by zero
        val ground = sqrt(look.f_96140729 * look.f_96140729 + look.f_88390642 * look.f_88390642) + LEVEL_EPSILON
        val half = ground * distance
        // Angle of the look below level, plus half the field of view.
        val vertical = atan2(-look.f_95060918, ground) + Math.toRadians(fov / 2.0)
        // When that angle is at or above level, near is the full half distance. Close to straight
        // down it is 0. Otherwise it is the point where that angle meets the ground, limited to
        // 0..half.
        val near = when {
            vertical <= 0.0 -> half
            vertical >= STEEP -> 0.0
            else -> (-look.f_95060918 * distance / tan(vertical)).coerceIn(0.0, half)
        }
        frame = Vector4f(
            (look.f_96140729 / ground).toFloat(),
            (look.f_88390642 / ground).toFloat(),
            near.toFloat(),
            seconds() * SPEED,
        )
    }

    fun distance(x: Double, z: Double, camera: C_94584382): Double {
        val state = frame
        // Reads frame once into state so all three components come from the same view call.
        val along = (x - camera.f_96140729) * state.x + (z - camera.f_88390642) * state.y - state.z
        return along.coerceAtLeast(0.0)
    }

    private const val LEVEL_EPSILON: Double = 0.0001
    private const val STEEP: Double = 1.5707
}
