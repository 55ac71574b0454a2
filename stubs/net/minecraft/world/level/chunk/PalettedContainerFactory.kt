// Stand-in for Minecraft's paletted container factory (host class, not rebuilt): fresh block
// state containers and the codecs of block and biome containers.
package net.minecraft.world.level.chunk

import com.mojang.serialization.Codec
import net.minecraft.core.Holder
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.block.state.BlockState

class PalettedContainerFactory {
    private val blockCodec = object : Codec<PalettedContainer<BlockState>> {}
    private val biomeCodec = object : Codec<PalettedContainerRO<Holder<Biome>>> {}

    fun createForBlockStates(): PalettedContainer<BlockState> = PalettedContainer()

    fun blockStatesContainerCodec(): Codec<PalettedContainer<BlockState>> = blockCodec

    fun biomeContainerCodec(): Codec<PalettedContainerRO<Holder<Biome>>> = biomeCodec
}
