// Stand-in for Minecraft's block position (host class, not rebuilt): three whole coordinates.
package net.minecraft.core

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import net.minecraft.world.phys.Vec3

open class BlockPos(val x: Int, val y: Int, val z: Int) {
    override fun equals(other: Any?): Boolean = other is BlockPos && other.x == x && other.y == y && other.z == z

    override fun hashCode(): Int = (y + z * 31) * 31 + x

    override fun toString(): String = "BlockPos{x=$x, y=$y, z=$z}"

    /** Intermediary names of [x], [y] and [z]. */
    fun method_10263(): Int = x
    fun method_10264(): Int = y
    fun method_10260(): Int = z

    companion object {
        @JvmStatic
        fun containing(x: Double, y: Double, z: Double): BlockPos = BlockPos(floor(x).toInt(), floor(y).toInt(), floor(z).toInt())

        @JvmStatic
        fun containing(point: Vec3): BlockPos = containing(point.x, point.y, point.z)

        /** Every position of the box between [from] and [to], both included. */
        @JvmStatic
        fun betweenClosed(from: BlockPos, to: BlockPos): Iterable<BlockPos> =
            (min(from.x, to.x)..max(from.x, to.x)).flatMap { x ->
                (min(from.y, to.y)..max(from.y, to.y)).flatMap { y ->
                    (min(from.z, to.z)..max(from.z, to.z)).map { z -> BlockPos(x, y, z) }
                }
            }
    }
}
