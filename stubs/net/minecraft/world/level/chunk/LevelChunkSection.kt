// Stand-in for Minecraft's 16-block chunk section (host class, not rebuilt): its block states, air
// where none is set.
package net.minecraft.world.level.chunk

import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState

class LevelChunkSection(private val factory: PalettedContainerFactory) {
    private val states: PalettedContainer<BlockState> = factory.createForBlockStates()

    fun hasOnlyAir(): Boolean = states.isEmpty()

    /** The state at [x], [y], [z] within the section (each 0..15); air where none is set. */
    fun getBlockState(x: Int, y: Int, z: Int): BlockState = states.get(x, y, z) ?: Blocks.AIR.defaultBlockState()

    fun copy(): LevelChunkSection = LevelChunkSection(factory)
}
