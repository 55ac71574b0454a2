// Stand-in for Minecraft's registry lookups (host interface, not rebuilt): a holder getter of one
// registry; Provider hands out a lookup per registry.
package net.minecraft.core

import net.minecraft.resources.ResourceKey

interface HolderLookup<T> : HolderGetter<T> {
    interface Provider {
        fun <T> lookupOrThrow(registryKey: ResourceKey<out Registry<out T>>): HolderLookup<T>
    }
}
