// Stand-in for Minecraft's registry holder (host interface, not rebuilt): a registry value and,
// for a registered one, its key.
package net.minecraft.core

import java.util.Optional
import net.minecraft.resources.ResourceKey

interface Holder<T> {
    fun value(): T

    /** Intermediary name of [value]. */
    fun comp_349(): T = value()

    /** The key the value is registered under, if it is registered. */
    fun unwrapKey(): Optional<ResourceKey<T>> = Optional.empty()

    /** Intermediary name of [unwrapKey]. */
    fun method_40230(): Optional<ResourceKey<T>> = unwrapKey()

    /** Whether the value is the one registered under [key]. */
    fun `is`(key: ResourceKey<T>): Boolean = unwrapKey().map { it == key }.orElse(false)

    /** A value registered under [key]. */
    class Reference<T>(private val key: ResourceKey<T>, private val value: T) : Holder<T> {
        override fun unwrapKey(): Optional<ResourceKey<T>> = Optional.of(key)

        override fun value(): T = value

        fun key(): ResourceKey<T> = key
    }
}
