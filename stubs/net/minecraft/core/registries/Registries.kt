// Stand-in for Minecraft's registry keys (host class, not rebuilt): the registries the lobby looks
// entries up in.
package net.minecraft.core.registries

import net.minecraft.core.Registry
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.dimension.DimensionType

object Registries {
    @JvmField val BLOCK: ResourceKey<Registry<Block>> = key("block")
    @JvmField val BIOME: ResourceKey<Registry<Biome>> = key("worldgen/biome")
    @JvmField val DIMENSION_TYPE: ResourceKey<Registry<DimensionType>> = key("dimension_type")
    /** World generation presets: the stand-in loads no entries of them. */
    @JvmField val MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST: ResourceKey<Registry<Any>> = key("worldgen/multi_noise_biome_source_parameter_list")
    @JvmField val WORLD_PRESET: ResourceKey<Registry<Any>> = key("worldgen/world_preset")
    @JvmField val FLAT_LEVEL_GENERATOR_PRESET: ResourceKey<Registry<Any>> = key("worldgen/flat_level_generator_preset")

    private fun <T> key(name: String): ResourceKey<Registry<T>> =
        ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", name))
}
