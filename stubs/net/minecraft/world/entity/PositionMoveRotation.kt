// Stand-in for Minecraft's position, motion and rotation record (host class, not rebuilt).
package net.minecraft.world.entity

import net.minecraft.world.phys.Vec3

class PositionMoveRotation(private val position: Vec3, private val deltaMovement: Vec3, private val yRot: Float, private val xRot: Float) {
    fun position(): Vec3 = position
    fun deltaMovement(): Vec3 = deltaMovement
    fun yRot(): Float = yRot
    fun xRot(): Float = xRot

    /** Intermediary name of [position]. */
    fun comp_3148(): Vec3 = position()
}
