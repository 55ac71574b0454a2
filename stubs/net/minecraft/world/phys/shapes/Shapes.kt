// Stand-in for Minecraft's shape factory (host class, not rebuilt): the empty shape, the full
// cube, boxes within a cell and the consumer a shape hands its boxes to.
package net.minecraft.world.phys.shapes

object Shapes {
    private val EMPTY = VoxelShape(null, null)
    private val BLOCK = box(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)

    @JvmStatic
    fun empty(): VoxelShape = EMPTY

    /** Receives a box as its two corners. */
    fun interface DoubleLineConsumer {
        fun consume(x1: Double, y1: Double, z1: Double, x2: Double, y2: Double, z2: Double)
    }

    /** Intermediary name of [DoubleLineConsumer], as callers make one. */
    fun class_260(consumer: DoubleLineConsumer): DoubleLineConsumer = consumer

    @JvmStatic
    fun block(): VoxelShape = BLOCK

    @JvmStatic
    fun box(minX: Double, minY: Double, minZ: Double, maxX: Double, maxY: Double, maxZ: Double): VoxelShape =
        VoxelShape(doubleArrayOf(minX, minY, minZ), doubleArrayOf(maxX, maxY, maxZ))
}
