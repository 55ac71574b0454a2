// Stand-in for Minecraft's registry lookups (host interface, not rebuilt): a holder getter of one
// registry; Provider hands out a lookup per registry.
package net.minecraft.core

import com.mojang.serialization.DynamicOps
import java.util.Optional
import net.minecraft.resources.RegistryOps
import net.minecraft.resources.ResourceKey
import net.minecraft.tags.TagKey
import net.minecraft.world.flag.FeatureElement
import net.minecraft.world.flag.FeatureFlagSet

interface HolderLookup<T> : HolderGetter<T> {
    /** The entries under [tag]; none where the registry has no such tag. */
    fun getTagOrEmpty(tag: TagKey<T>): Iterable<Holder<T>> = emptyList()

    /** This lookup without the entries that need features [enabled] lacks. */
    fun filterFeatures(enabled: FeatureFlagSet): HolderLookup<T> {
        val all = this
        return object : HolderLookup<T> {
            override fun get(key: ResourceKey<T>): Optional<Holder.Reference<T>> =
                all.get(key).filter { (it.value() as? FeatureElement)?.isEnabled(enabled) ?: true }
        }
    }

    /** Intermediary names of [getTagOrEmpty] and [filterFeatures]. */
    fun method_40286(tag: TagKey<T>): Iterable<Holder<T>> = getTagOrEmpty(tag)
    fun method_45919(enabled: FeatureFlagSet): HolderLookup<T> = filterFeatures(enabled)

    interface Provider {
        fun <T> lookupOrThrow(registryKey: ResourceKey<out Registry<out T>>): HolderLookup<T>

        /** [ops] reading names through these registries. */
        fun <V> createSerializationContext(ops: DynamicOps<V>): RegistryOps<V> = RegistryOps(ops, this)

        /** Intermediary name of [createSerializationContext]. */
        fun <V> method_57093(ops: DynamicOps<V>): RegistryOps<V> = createSerializationContext(ops)
    }
}
