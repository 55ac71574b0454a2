package org.melmevik.polyplus.client.emotes.duo

import kotlin.math.abs
import kotlin.math.sqrt
import net.minecraft.util.Mth

/** Where a duo partner stands and which way it faces (yaw in degrees). */
data class Spot(val x: Double, val y: Double, val z: Double, val yaw: Float) {
    fun distanceTo(x: Double, y: Double, z: Double): Double {
        val dx = x - this.x
        val dy = y - this.y
        val dz = z - this.z
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    /** How far, in degrees (0..180), [yaw] is turned away from this spot's facing. */
    fun turnFrom(yaw: Float): Float = abs(Mth.wrapDegrees(yaw - this.yaw))
}
