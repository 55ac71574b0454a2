// Stand-in for Minecraft's block hit (host class, not rebuilt): the block a ray struck and the
// face it entered by, or a miss.
package net.minecraft.world.phys

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction

class BlockHitResult(location: Vec3, val direction: Direction, val blockPos: BlockPos) : HitResult(location) {
    private var miss = false

    override val type: Type get() = if (miss) Type.MISS else Type.BLOCK

    /** Intermediary names of [blockPos] and [direction]. */
    fun method_17777(): BlockPos = blockPos
    fun method_17780(): Direction = direction

    companion object {
        @JvmStatic
        fun miss(location: Vec3, direction: Direction, blockPos: BlockPos): BlockHitResult =
            BlockHitResult(location, direction, blockPos).apply { miss = true }
    }
}
