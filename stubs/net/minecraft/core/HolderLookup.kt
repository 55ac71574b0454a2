// Stand-in for Minecraft's registry lookups (host interface, not rebuilt): the entries of one
// registry by key; Provider hands out a lookup per registry.
package net.minecraft.core

import java.util.Optional
import net.minecraft.resources.ResourceKey

interface HolderLookup<T> {
    fun get(key: ResourceKey<T>): Optional<Holder.Reference<T>>

    fun getOrThrow(key: ResourceKey<T>): Holder.Reference<T> =
        get(key).orElseThrow { IllegalStateException("Missing element $key") }

    interface Provider {
        fun <T> lookupOrThrow(registryKey: ResourceKey<out Registry<out T>>): HolderLookup<T>
    }
}
