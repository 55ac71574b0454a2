// Stand-in for Minecraft's block position (host class, not rebuilt): three whole coordinates, their
// neighbours and their packing into one long; MutableBlockPos is the cursor form that moves.
package net.minecraft.core

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import net.minecraft.world.phys.Vec3

open class BlockPos(open val x: Int, open val y: Int, open val z: Int) {
    fun offset(dx: Int, dy: Int, dz: Int): BlockPos = BlockPos(x + dx, y + dy, z + dz)

    fun relative(direction: Direction, distance: Int = 1): BlockPos =
        offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance)

    fun above(distance: Int = 1): BlockPos = offset(0, distance, 0)

    fun below(distance: Int = 1): BlockPos = offset(0, -distance, 0)

    fun distManhattan(other: BlockPos): Int = abs(x - other.x) + abs(y - other.y) + abs(z - other.z)

    fun asLong(): Long = asLong(x, y, z)

    /** This position as an unchanging one (itself unless it is a [MutableBlockPos]). */
    open fun immutable(): BlockPos = this

    fun toShortString(): String = "$x, $y, $z"

    override fun equals(other: Any?): Boolean = other is BlockPos && other.x == x && other.y == y && other.z == z

    override fun hashCode(): Int = (y + z * 31) * 31 + x

    override fun toString(): String = "BlockPos{x=$x, y=$y, z=$z}"

    /** Intermediary names of [x], [y] and [z]. */
    fun method_10263(): Int = x

    /** Intermediary name of [asLong]. */
    fun method_10063(): Long = asLong()
    fun method_10069(dx: Int, dy: Int, dz: Int): BlockPos = offset(dx, dy, dz)
    fun method_10264(): Int = y
    fun method_10260(): Int = z

    /** A position moved in place, for scans. */
    class MutableBlockPos(override var x: Int = 0, override var y: Int = 0, override var z: Int = 0) : BlockPos(x, y, z) {
        fun set(x: Int, y: Int, z: Int): MutableBlockPos {
            this.x = x
            this.y = y
            this.z = z
            return this
        }

        /** Intermediary name of [set]. */
        fun method_10103(x: Int, y: Int, z: Int): MutableBlockPos = set(x, y, z)

        fun move(direction: Direction): MutableBlockPos = set(x + direction.getStepX(), y + direction.getStepY(), z + direction.getStepZ())

        override fun immutable(): BlockPos = BlockPos(x, y, z)
    }

    companion object {
        /** Intermediary name of the [MutableBlockPos] constructor, reached as `class_2338.class_2339()`. */
        fun class_2339(): MutableBlockPos = MutableBlockPos()

        private const val XZ_BITS = 26
        private const val Y_BITS = 12

        /** Minecraft's packing: x in the top 26 bits, z in the next 26, y in the low 12. */
        @JvmStatic
        fun asLong(x: Int, y: Int, z: Int): Long {
            val xz = (1L shl XZ_BITS) - 1
            return ((x.toLong() and xz) shl (XZ_BITS + Y_BITS)) or ((z.toLong() and xz) shl Y_BITS) or
                (y.toLong() and (1L shl Y_BITS) - 1)
        }

        @JvmStatic
        fun containing(x: Double, y: Double, z: Double): BlockPos = BlockPos(floor(x).toInt(), floor(y).toInt(), floor(z).toInt())

        @JvmStatic
        fun containing(point: Vec3): BlockPos = containing(point.x, point.y, point.z)

        /** Intermediary name of [containing]. */
        @JvmStatic
        fun method_49638(point: Vec3): BlockPos = containing(point)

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
