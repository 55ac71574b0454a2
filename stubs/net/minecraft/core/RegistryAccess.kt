// Stand-in for Minecraft's registry access (host interface, not rebuilt): the registries a world
// was loaded with. The stand-in holds the built-in blocks, the vanilla dimension types, the
// biomes that are known here (net.minecraft.world.level.biome.Biomes) and the superflat presets.
package net.minecraft.core

import java.util.Optional
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.tags.FlatLevelGeneratorPresetTags
import net.minecraft.tags.TagKey
import net.minecraft.world.level.biome.Biomes
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.dimension.BuiltinDimensionTypes
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPresets

interface RegistryAccess : HolderLookup.Provider {
    /** Registries that no longer change. */
    interface Frozen : RegistryAccess

    /** The lookup of each registry held. */
    fun listRegistries(): java.util.stream.Stream<HolderLookup<*>> = java.util.stream.Stream.empty()

    /** Intermediary name of [lookupOrThrow]. */
    fun <T> method_30530(registryKey: ResourceKey<out Registry<out T>>): HolderLookup<T> = lookupOrThrow(registryKey)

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
        private class Lookup<T>(
            private val entries: Map<ResourceKey<T>, Holder.Reference<T>>,
            private val tags: Map<TagKey<T>, List<Holder<T>>> = emptyMap(),
        ) : HolderLookup<T> {
            override fun get(key: ResourceKey<T>): Optional<Holder.Reference<T>> = Optional.ofNullable(entries[key])

            override fun getTagOrEmpty(tag: TagKey<T>): Iterable<Holder<T>> = tags[tag].orEmpty()
        }

        private val lookups: Map<ResourceKey<*>, HolderLookup<*>> by lazy {
            // The game fills its built-in registries as it starts: the blocks are registered before they are listed.
            Blocks.AIR
            mapOf(
                Registries.BLOCK to Lookup(BuiltInRegistries.BLOCK.entries().associate { (id, block) ->
                    val key = ResourceKey.create(Registries.BLOCK, id)
                    key to Holder.Reference(key, block)
                }),
                Registries.BIOME to Lookup(Biomes.ALL.associateBy { it.key() }),
                Registries.DIMENSION_TYPE to Lookup(BuiltinDimensionTypes.ALL.associateBy { it.key() }),
                Registries.FLAT_LEVEL_GENERATOR_PRESET to Lookup(
                    FlatLevelGeneratorPresets.ALL.associateBy { it.key() },
                    mapOf(FlatLevelGeneratorPresetTags.VISIBLE to FlatLevelGeneratorPresets.ALL),
                ),
                Registries.STRUCTURE_SET to Lookup(emptyMap<ResourceKey<Any>, Holder.Reference<Any>>()),
                Registries.PLACED_FEATURE to Lookup(emptyMap<ResourceKey<Any>, Holder.Reference<Any>>()),
            )
        }

        override fun listRegistries(): java.util.stream.Stream<HolderLookup<*>> = lookups.values.stream()

        @Suppress("UNCHECKED_CAST")
        override fun <T> lookupOrThrow(registryKey: ResourceKey<out Registry<out T>>): HolderLookup<T> =
            lookups[registryKey] as? HolderLookup<T> ?: throw IllegalStateException("Missing registry: $registryKey")
    }
}
