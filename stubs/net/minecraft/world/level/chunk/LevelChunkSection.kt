// Stand-in for Minecraft's 16-block chunk section (host class, not rebuilt): its block states (air
// where none is set) and its biomes (4×4×4 cells).
package net.minecraft.world.level.chunk

import net.minecraft.core.Holder
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState

class LevelChunkSection(val states: PalettedContainer<BlockState>, val biomes: PalettedContainerRO<Holder<Biome>>) {
    constructor(factory: PalettedContainerFactory) : this(factory.createForBlockStates(), PalettedContainer<Holder<Biome>>(4))

    fun hasOnlyAir(): Boolean = states.isEmpty()

    /** The state at [x], [y], [z] within the section (each 0..15); air where none is set. */
    fun getBlockState(x: Int, y: Int, z: Int): BlockState = states.get(x, y, z) ?: Blocks.AIR.defaultBlockState()

    fun setBlockState(x: Int, y: Int, z: Int, state: BlockState): BlockState =
        getBlockState(x, y, z).also { states.set(x, y, z, state) }

    fun copy(): LevelChunkSection = LevelChunkSection(states.copy(), (biomes as PalettedContainer<Holder<Biome>>).copy())
}
