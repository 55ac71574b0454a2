/*
 * Wraps one level's paletted-container factory so lobby code can get block and biome container
 * codecs and build empty block containers or whole sections from it.
 */
package org.melmevik.polyplus.client.lobby

import com.mojang.serialization.Codec
import net.minecraft.core.Holder
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.LevelChunkSection
import net.minecraft.world.level.chunk.PalettedContainer
import net.minecraft.world.level.chunk.PalettedContainerFactory
import net.minecraft.world.level.chunk.PalettedContainerRO

/** Container codecs and empty containers built from a level's [PalettedContainerFactory]. */
class LobbyContainers(private val factory: PalettedContainerFactory) {
	/**
	 * This is a getter rather than a stored value, so every read asks the factory again.
	 */
	val blockCodec: Codec<PalettedContainer<BlockState>> get() = factory.blockStatesContainerCodec()
	val biomeCodec: Codec<PalettedContainerRO<Holder<Biome>>> get() = factory.biomeContainerCodec()
	fun emptyBlocks(): PalettedContainer<BlockState> = factory.createForBlockStates()
	/**
	 * The section is built from the same factory that supplies the codecs above.
	 */
	fun emptySection(): LevelChunkSection = LevelChunkSection(factory)
}
