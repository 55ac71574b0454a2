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
    /** Structure sets and placed features: the stand-in generates no terrain, so it has none of them. */
    @JvmField val STRUCTURE_SET: ResourceKey<Registry<Any>> = key("worldgen/structure_set")
    @JvmField val PLACED_FEATURE: ResourceKey<Registry<Any>> = key("worldgen/placed_feature")

    /** Intermediary names of [FLAT_LEVEL_GENERATOR_PRESET], [BLOCK], [BIOME], [STRUCTURE_SET] and [PLACED_FEATURE]. */
    val field_41242: ResourceKey<Registry<Any>> get() = FLAT_LEVEL_GENERATOR_PRESET
    val field_41254: ResourceKey<Registry<Block>> get() = BLOCK
    val field_41236: ResourceKey<Registry<Biome>> get() = BIOME
    val field_41248: ResourceKey<Registry<Any>> get() = STRUCTURE_SET
    val field_41245: ResourceKey<Registry<Any>> get() = PLACED_FEATURE

    private fun <T> key(name: String): ResourceKey<Registry<T>> =
        ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", name))
}
