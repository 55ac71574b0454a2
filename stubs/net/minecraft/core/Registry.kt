// Stand-in for Minecraft's registry (host class, not rebuilt): the id each registered value has.
package net.minecraft.core

import net.minecraft.resources.Identifier

class Registry<T> : Iterable<T> {
    private val keys = HashMap<T, Identifier>()

    fun getKey(value: T): Identifier? = keys[value]

    override fun iterator(): Iterator<T> = keys.keys.toList().iterator()

    /** The value registered under [id], if any. */
    fun getOptional(id: Identifier): java.util.Optional<T & Any> =
        java.util.Optional.ofNullable(keys.entries.firstOrNull { it.value == id }?.key)

    /** Intermediary name of [getOptional]. */
    fun method_17966(id: Identifier): java.util.Optional<T & Any> = getOptional(id)

    /** Every registered value with its id. */
    fun entries(): List<Pair<Identifier, T>> = keys.map { (value, id) -> id to value }

    /** Intermediary name of [getKey]. */
    fun method_10221(value: T): Identifier? = getKey(value)

    /** Tags loaded for a registry, bound to it by [apply]. */
    class PendingTags<T>(private val registry: Registry<T>, private val bind: (Registry<T>) -> Unit) {
        fun apply() = bind(registry)
    }

    companion object {
        @JvmStatic
        fun <V, T : V> register(registry: Registry<V>, id: Identifier, value: T): T {
            registry.keys[value] = id
            return value
        }
    }
}
