// Stand-in for Minecraft's block reader (host interface, not rebuilt): the block and fluid at a
// position, its height range, and a ray clipped against the blocks (each a full cube).
package net.minecraft.world.level

import kotlin.math.abs
import kotlin.math.floor
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.material.FluidState
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3

interface BlockGetter : LevelHeightAccessor {
    fun getBlockState(pos: BlockPos): BlockState

    fun getFluidState(pos: BlockPos): FluidState = getBlockState(pos).getFluidState()

    fun getBlockEntity(pos: BlockPos): BlockEntity? = null

    /** The first non-air block along the context's segment (each a full cube), or a miss at its end. */
    fun clip(context: ClipContext): BlockHitResult {
        val from = context.getFrom()
        val to = context.getTo()
        val delta = doubleArrayOf(to.x - from.x, to.y - from.y, to.z - from.z)
        val cell = intArrayOf(floor(from.x).toInt(), floor(from.y).toInt(), floor(from.z).toInt())
        val start = doubleArrayOf(from.x, from.y, from.z)
        val step = IntArray(3) { if (delta[it] > 0) 1 else -1 }
        // The segment fraction at which the ray crosses the next cell wall on each axis.
        val next = DoubleArray(3) {
            if (delta[it] == 0.0) Double.MAX_VALUE
            else ((cell[it] + if (step[it] > 0) 1 else 0) - start[it]) / delta[it]
        }
        val span = DoubleArray(3) { if (delta[it] == 0.0) Double.MAX_VALUE else abs(1 / delta[it]) }
        var entered = 0.0
        var face = Direction.UP
        while (entered <= 1.0) {
            val pos = BlockPos(cell[0], cell[1], cell[2])
            if (!getBlockState(pos).isAir) {
                val at = Vec3(from.x + delta[0] * entered, from.y + delta[1] * entered, from.z + delta[2] * entered)
                return BlockHitResult(at, face, pos)
            }
            val axis = (0..2).minBy { next[it] }
            entered = next[axis]
            next[axis] += span[axis]
            cell[axis] += step[axis]
            face = FACES[axis][if (step[axis] > 0) 0 else 1]
        }
        return BlockHitResult.miss(to, face, BlockPos.containing(to))
    }

    companion object {
        /** The face a ray enters a block by, per axis, moving up the axis and down it. */
        private val FACES = arrayOf(
            arrayOf(Direction.WEST, Direction.EAST),
            arrayOf(Direction.DOWN, Direction.UP),
            arrayOf(Direction.NORTH, Direction.SOUTH),
        )
    }
}
