// Stand-in for Minecraft's layered registry access (host class, not rebuilt): one set of
// registries per layer; a lookup asks the layers from the last down.
package net.minecraft.core

import net.minecraft.resources.ResourceKey

class LayeredRegistryAccess<T> private constructor(private val keys: List<T>, private val values: List<RegistryAccess.Frozen>) {
    constructor(keys: List<T>) : this(keys, keys.map { RegistryAccess.Builtin })

    fun getLayer(key: T): RegistryAccess.Frozen = values[keys.indexOf(key)]

    /** The registries below [key], which its own are loaded against. */
    fun getAccessForLoading(key: T): RegistryAccess.Frozen = Composite(values.subList(0, keys.indexOf(key)))

    /** The layers with those from [key] on replaced, in order, by [layers]. */
    fun replaceFrom(key: T, vararg layers: RegistryAccess.Frozen): LayeredRegistryAccess<T> {
        val from = keys.indexOf(key)
        return LayeredRegistryAccess(keys, values.subList(0, from) + layers.toList() + values.drop(from + layers.size))
    }

    fun compositeAccess(): RegistryAccess.Frozen = Composite(values)

    private class Composite(private val layers: List<RegistryAccess.Frozen>) : RegistryAccess.Frozen {
        override fun listRegistries(): java.util.stream.Stream<HolderLookup<*>> = layers.stream().flatMap { it.listRegistries() }

        override fun <T> lookupOrThrow(registryKey: ResourceKey<out Registry<out T>>): HolderLookup<T> =
            layers.asReversed().firstNotNullOfOrNull { runCatching { it.lookupOrThrow<T>(registryKey) }.getOrNull() }
                ?: throw IllegalStateException("Missing registry: $registryKey")
    }
}
