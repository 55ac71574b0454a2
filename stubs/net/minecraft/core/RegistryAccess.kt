// Stand-in for Minecraft's registry access (host interface, not rebuilt): the registries a world
// was loaded with. The stand-in holds the built-in blocks, the vanilla dimension types and the
// biomes that are known here (net.minecraft.world.level.biome.Biomes).
package net.minecraft.core

import java.util.Optional
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.biome.Biomes
import net.minecraft.world.level.dimension.BuiltinDimensionTypes

interface RegistryAccess : HolderLookup.Provider {
    /** Registries that no longer change. */
    interface Frozen : RegistryAccess

    /** The lookup of each registry held. */
    fun listRegistries(): java.util.stream.Stream<HolderLookup<*>> = java.util.stream.Stream.empty()

    companion object {
        /** No registries at all. */
        @JvmField
        val EMPTY: Frozen = object : Frozen {
            override fun <T> lookupOrThrow(registryKey: ResourceKey<out Registry<out T>>): HolderLookup<T> =
                throw IllegalStateException("Missing registry: $registryKey")
        }

        /** Intermediary name of [EMPTY]. */
        @JvmField
        val field_40585: Frozen = EMPTY
    }

    /** The registries of the stand-in game. */
    object Builtin : Frozen {
        private class Lookup<T>(private val entries: Map<ResourceKey<T>, Holder.Reference<T>>) : HolderLookup<T> {
            override fun get(key: ResourceKey<T>): Optional<Holder.Reference<T>> = Optional.ofNullable(entries[key])
        }

        private val lookups: Map<ResourceKey<*>, HolderLookup<*>> by lazy {
            mapOf(
                Registries.BLOCK to Lookup(BuiltInRegistries.BLOCK.entries().associate { (id, block) ->
                    val key = ResourceKey.create(Registries.BLOCK, id)
                    key to Holder.Reference(key, block)
                }),
                Registries.BIOME to Lookup(Biomes.ALL.associateBy { it.key() }),
                Registries.DIMENSION_TYPE to Lookup(BuiltinDimensionTypes.ALL.associateBy { it.key() }),
            )
        }

        override fun listRegistries(): java.util.stream.Stream<HolderLookup<*>> = lookups.values.stream()

        @Suppress("UNCHECKED_CAST")
        override fun <T> lookupOrThrow(registryKey: ResourceKey<out Registry<out T>>): HolderLookup<T> =
            lookups[registryKey] as? HolderLookup<T> ?: throw IllegalStateException("Missing registry: $registryKey")
    }
}
