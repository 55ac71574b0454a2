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

    private fun <T> key(name: String): ResourceKey<Registry<T>> =
        ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", name))
}
