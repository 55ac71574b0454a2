// Stand-in for Minecraft's loader of data-driven registries (host class, not rebuilt): the
// stand-in's biomes and dimension types are built in (RegistryAccess.Builtin), so a load reads no
// pack files and hands those back.
package net.minecraft.resources

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import net.minecraft.core.HolderLookup
import net.minecraft.core.Registry
import net.minecraft.core.RegistryAccess
import net.minecraft.core.registries.Registries
import net.minecraft.server.packs.resources.MultiPackResourceManager

object RegistryDataLoader {
    /** One data-driven registry. */
    class RegistryData<T>(private val key: ResourceKey<out Registry<T>>) {
        fun key(): ResourceKey<out Registry<T>> = key
    }

    @JvmField val WORLD_REGISTRIES: List<RegistryData<*>> = listOf(
        RegistryData(Registries.BIOME), RegistryData(Registries.DIMENSION_TYPE),
        RegistryData(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST), RegistryData(Registries.WORLD_PRESET),
        RegistryData(Registries.FLAT_LEVEL_GENERATOR_PRESET),
    )

    /** The level stems: the stand-in's dimensions come with its dimension types. */
    @JvmField val DIMENSION_REGISTRIES: List<RegistryData<*>> = emptyList()

    @JvmStatic
    fun load(resources: MultiPackResourceManager, lookups: List<HolderLookup<*>>, registries: List<RegistryData<*>>, executor: Executor): CompletableFuture<RegistryAccess.Frozen> =
        CompletableFuture.supplyAsync({ RegistryAccess.Builtin }, executor)
}
