// Stand-in for Minecraft's block shape (host class, not rebuilt): one box inside the block's cell
// (0..1 on each axis), or nothing.
package net.minecraft.world.phys.shapes

import net.minecraft.core.Direction

class VoxelShape internal constructor(private val min: DoubleArray?, private val max: DoubleArray?) {
    val isEmpty: Boolean get() = min == null

    /** The lowest point on [axis]; +infinity for an empty shape, as in Minecraft. */
    fun min(axis: Direction.Axis): Double = min?.get(axis.ordinal) ?: Double.POSITIVE_INFINITY

    /** The highest point on [axis]; -infinity for an empty shape, as in Minecraft. */
    fun max(axis: Direction.Axis): Double = max?.get(axis.ordinal) ?: Double.NEGATIVE_INFINITY
}
