// Stand-in for Minecraft's block reader (host interface, not rebuilt): the block and fluid at a
// position, and a ray clipped against the blocks.
package net.minecraft.world.level

import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.material.FluidState
import net.minecraft.world.phys.BlockHitResult

interface BlockGetter {
    fun getBlockState(pos: BlockPos): BlockState

    fun getFluidState(pos: BlockPos): FluidState = getBlockState(pos).getFluidState()

    fun clip(context: ClipContext): BlockHitResult
}
