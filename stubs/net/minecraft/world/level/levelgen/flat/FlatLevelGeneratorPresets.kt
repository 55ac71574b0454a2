// Stand-in for Minecraft's superflat presets (host class, not rebuilt): a few of the game's presets
// by key, with their layers (bottom first), biome and shown item; all of them are visible.
package net.minecraft.world.level.levelgen.flat

import java.util.Optional
import net.minecraft.core.Holder
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import net.minecraft.world.level.biome.Biomes
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks

object FlatLevelGeneratorPresets {
    /** Each preset registered under its key. */
    val ALL: List<Holder.Reference<Any>> by lazy {
        listOf(
            preset("classic_flat", Items.GRASS_BLOCK, Biomes.PLAINS, 1 to Blocks.BEDROCK, 2 to Blocks.DIRT, 1 to Blocks.GRASS_BLOCK),
            preset("tunnelers_dream", Items.STONE, Biomes.WINDSWEPT_HILLS, 1 to Blocks.BEDROCK, 230 to Blocks.STONE, 5 to Blocks.DIRT, 1 to Blocks.GRASS_BLOCK),
            preset("water_world", Items.WATER_BUCKET, Biomes.DEEP_OCEAN, 1 to Blocks.BEDROCK, 5 to Blocks.STONE, 5 to Blocks.DIRT, 5 to Blocks.SAND, 90 to Blocks.WATER),
            preset("desert", Items.SAND, Biomes.DESERT, 1 to Blocks.BEDROCK, 3 to Blocks.STONE, 52 to Blocks.SANDSTONE, 8 to Blocks.SAND),
        )
    }

    private fun preset(name: String, item: Item, biome: ResourceKey<net.minecraft.world.level.biome.Biome>, vararg layers: Pair<Int, Block>): Holder.Reference<Any> {
        val shown = object : Holder<Item> {
            override fun value(): Item = item
        }
        // Structure overrides are always empty here, whereas the game's presets carry structure
        // sets, such as villages for classic flat.
        val settings = FlatLevelGeneratorSettings(layers.map { (height, block) -> FlatLayerInfo(height, block) }, Optional.empty(), Biomes.holder(biome))
        settings.updateLayers()
        val key = ResourceKey.create(Registries.FLAT_LEVEL_GENERATOR_PRESET, Identifier.fromNamespaceAndPath("minecraft", name))
        return Holder.Reference(key, FlatLevelGeneratorPreset(shown, settings))
    }
}
