// Stand-in for Minecraft's block entity render state (host class, not rebuilt): the block it stands at.
package net.minecraft.client.renderer.blockentity.state

import net.minecraft.core.BlockPos

open class BlockEntityRenderState {
    @JvmField var blockPos: BlockPos? = null
}
