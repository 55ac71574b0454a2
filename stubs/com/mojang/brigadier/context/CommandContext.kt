// Stand-in for Brigadier's command context (Mojang's command library; no registry serves it): the
// source and the parsed arguments by name.
package com.mojang.brigadier.context

class CommandContext<S>(val source: S, private val arguments: Map<String, Any?>) {
    fun <V> getArgument(name: String, type: Class<V>): V =
        type.cast(arguments[name] ?: throw IllegalArgumentException("No such argument '$name' exists on this command"))
}
