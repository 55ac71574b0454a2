// Stand-in for Minecraft's superflat layer (host class, not rebuilt): a block and how many blocks
// high it is; written as the preset code writes a layer, "height*block" (the block alone for one).
package net.minecraft.world.level.levelgen.flat

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.BlockState

class FlatLayerInfo(private val height: Int, private val block: Block) {
    fun getBlockState(): BlockState = block.defaultBlockState()

    fun getHeight(): Int = height

    /** Intermediary names of [getBlockState] and [getHeight]. */
    fun method_14286(): BlockState = getBlockState()
    fun method_14289(): Int = getHeight()

    override fun toString(): String {
        val id = BuiltInRegistries.BLOCK.getKey(block).toString()
        return if (height > 1) "$height*$id" else id
    }
}
