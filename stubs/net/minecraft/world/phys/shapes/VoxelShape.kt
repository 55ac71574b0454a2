// Stand-in for Minecraft's block shape (host class, not rebuilt): one box, inside the block's cell
// (0..1 on each axis) or moved to the block's place in the world, or nothing.
package net.minecraft.world.phys.shapes

import net.minecraft.core.Direction
import net.minecraft.world.phys.AABB

class VoxelShape internal constructor(private val min: DoubleArray?, private val max: DoubleArray?) {
    @get:JvmName("isEmptyProperty")
    val isEmpty: Boolean get() = min == null

    fun isEmpty(): Boolean = isEmpty

    /** Hands each box of the shape (here one, or none) to [consumer]. */
    fun forAllBoxes(consumer: Shapes.DoubleLineConsumer) {
        val low = min ?: return
        val high = max!!
        consumer.consume(low[0], low[1], low[2], high[0], high[1], high[2])
    }

    /** Intermediary names of [isEmpty] and [forAllBoxes]. */
    fun method_1110(): Boolean = isEmpty()
    fun method_1089(consumer: Shapes.DoubleLineConsumer) = forAllBoxes(consumer)

    /** The lowest point on [axis]; +infinity for an empty shape, as in Minecraft. */
    fun min(axis: Direction.Axis): Double = min?.get(axis.ordinal) ?: Double.POSITIVE_INFINITY

    /** The highest point on [axis]; -infinity for an empty shape, as in Minecraft. */
    fun max(axis: Direction.Axis): Double = max?.get(axis.ordinal) ?: Double.NEGATIVE_INFINITY

    fun move(x: Double, y: Double, z: Double): VoxelShape {
        val low = min ?: return this
        val high = max!!
        return VoxelShape(doubleArrayOf(low[0] + x, low[1] + y, low[2] + z), doubleArrayOf(high[0] + x, high[1] + y, high[2] + z))
    }

    fun toAabbs(): List<AABB> {
        val low = min ?: return emptyList()
        val high = max!!
        return listOf(AABB(low[0], low[1], low[2], high[0], high[1], high[2]))
    }
}
