// Stand-in for Minecraft's block state (host class, not rebuilt): the block it is a state of.
package net.minecraft.world.level.block.state

import net.minecraft.world.level.block.Block

class BlockState(private val block: Block) {
    fun getBlock(): Block = block

    /** Intermediary name of [getBlock]. */
    fun method_26204(): Block = getBlock()
}
