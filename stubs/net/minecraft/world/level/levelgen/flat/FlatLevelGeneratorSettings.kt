// Stand-in for Minecraft's superflat settings (host class, not rebuilt): the layers from the
// bottom up, the one biome and the structure sets it overrides (none in the stand-in); updateLayers
// lays the layers out as the column of block states they make.
package net.minecraft.world.level.levelgen.flat

import java.util.Optional
import net.minecraft.core.Holder
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.biome.Biomes
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState

class FlatLevelGeneratorSettings(
    private val layersInfo: List<FlatLayerInfo>,
    private val structureOverrides: Optional<Any>,
    private val biome: Holder<Biome>,
) {
    private val column = ArrayList<BlockState>()

    init {
        updateLayers()
    }

    fun getLayersInfo(): List<FlatLayerInfo> = layersInfo

    /** The block states of one column, bottom first. */
    fun getLayers(): List<BlockState> = column

    fun getBiome(): Holder<Biome> = biome

    fun structureOverrides(): Optional<Any> = structureOverrides

    /** The same settings with [layers] and [biome] in place of these. */
    fun withBiomeAndLayers(layers: List<FlatLayerInfo>, structureOverrides: Optional<Any>, biome: Holder<Biome>): FlatLevelGeneratorSettings =
        FlatLevelGeneratorSettings(layers, structureOverrides, biome)

    /** The block states of one column, bottom first, as the layers stack up. */
    fun updateLayers() {
        column.clear()
        for (layer in layersInfo) repeat(layer.getHeight()) { column.add(layer.getBlockState()) }
    }

    /** Intermediary names of [getLayersInfo], [getBiome], [structureOverrides], [withBiomeAndLayers] and [updateLayers]. */
    fun method_14327(): List<FlatLayerInfo> = getLayersInfo()
    fun method_14326(): Holder<Biome> = getBiome()
    fun method_41139(): Optional<Any> = structureOverrides()
    fun method_46727(layers: List<FlatLayerInfo>, structureOverrides: Optional<Any>, biome: Holder<Biome>) =
        withBiomeAndLayers(layers, structureOverrides, biome)
    fun method_14330() = updateLayers()

    companion object {
        /** The classic flat world: bedrock, two dirt and grass, on plains. */
        @JvmStatic
        fun getDefault(): FlatLevelGeneratorSettings {
            val plains = Biomes.holder(Biomes.PLAINS)
            val layers = listOf(FlatLayerInfo(1, Blocks.BEDROCK), FlatLayerInfo(2, Blocks.DIRT), FlatLayerInfo(1, Blocks.GRASS_BLOCK))
            return FlatLevelGeneratorSettings(layers, Optional.empty(), plains).also { it.updateLayers() }
        }
    }
}
