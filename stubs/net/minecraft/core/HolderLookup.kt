// Stand-in for Minecraft's registry lookups (host interface, not rebuilt): a holder getter of one
// registry; Provider hands out a lookup per registry.
package net.minecraft.core

import com.mojang.serialization.DynamicOps
import net.minecraft.resources.RegistryOps
import net.minecraft.resources.ResourceKey

interface HolderLookup<T> : HolderGetter<T> {
    interface Provider {
        fun <T> lookupOrThrow(registryKey: ResourceKey<out Registry<out T>>): HolderLookup<T>

        /** [ops] reading names through these registries. */
        fun <V> createSerializationContext(ops: DynamicOps<V>): RegistryOps<V> = RegistryOps(ops, this)

        /** Intermediary name of [createSerializationContext]. */
        fun <V> method_57093(ops: DynamicOps<V>): RegistryOps<V> = createSerializationContext(ops)
    }
}
