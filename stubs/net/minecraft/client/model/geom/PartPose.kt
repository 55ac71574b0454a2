// Stand-in for Minecraft's part pose (host record, not rebuilt): a pivot and a rotation (radians).
package net.minecraft.client.model.geom

data class PartPose(val x: Float, val y: Float, val z: Float, val xRot: Float, val yRot: Float, val zRot: Float) {
    /** Intermediary names of the record's pivot components. */
    fun comp_2997(): Float = x
    fun comp_2998(): Float = y
    fun comp_2999(): Float = z

    companion object {
        @JvmField
        val ZERO = PartPose(0f, 0f, 0f, 0f, 0f, 0f)
    }
}
