// Stand-in for Minecraft's shape factory (host class, not rebuilt): the empty shape, the full
// cube and boxes within a cell.
package net.minecraft.world.phys.shapes

object Shapes {
    private val EMPTY = VoxelShape(null, null)
    private val BLOCK = box(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)

    @JvmStatic
    fun empty(): VoxelShape = EMPTY

    @JvmStatic
    fun block(): VoxelShape = BLOCK

    @JvmStatic
    fun box(minX: Double, minY: Double, minZ: Double, maxX: Double, maxY: Double, maxZ: Double): VoxelShape =
        VoxelShape(doubleArrayOf(minX, minY, minZ), doubleArrayOf(maxX, maxY, maxZ))
}
