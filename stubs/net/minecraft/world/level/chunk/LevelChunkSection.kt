// Stand-in for Minecraft's 16-block chunk section (host class, not rebuilt): its block states.
package net.minecraft.world.level.chunk

import net.minecraft.world.level.block.state.BlockState

class LevelChunkSection(private val factory: PalettedContainerFactory) {
    private val states: PalettedContainer<BlockState> = factory.createForBlockStates()

    fun hasOnlyAir(): Boolean = states.isEmpty()

    fun copy(): LevelChunkSection = LevelChunkSection(factory)
}
