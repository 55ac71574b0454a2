// Stand-in for Minecraft's holder getter (host interface, not rebuilt): the entries of one
// registry by key.
package net.minecraft.core

import java.util.Optional
import net.minecraft.resources.ResourceKey

interface HolderGetter<T> {
    fun get(key: ResourceKey<T>): Optional<Holder.Reference<T>>

    fun getOrThrow(key: ResourceKey<T>): Holder.Reference<T> =
        get(key).orElseThrow { IllegalStateException("Missing element $key") }
}
