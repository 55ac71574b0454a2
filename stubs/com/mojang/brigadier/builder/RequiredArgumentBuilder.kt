// Stand-in for Brigadier's argument node (Mojang's command library; no registry serves it): a named
// word parsed by its type.
package com.mojang.brigadier.builder

import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.suggestion.SuggestionProvider

class RequiredArgumentBuilder<S, T> private constructor(val name: String, val type: ArgumentType<T>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>() {
    override fun getThis(): RequiredArgumentBuilder<S, T> = this

    /** What the argument offers while it is typed. */
    var suggestionsProvider: SuggestionProvider<S>? = null
        private set

    fun suggests(provider: SuggestionProvider<S>): RequiredArgumentBuilder<S, T> = apply { suggestionsProvider = provider }

    companion object {
        @JvmStatic
        fun <S, T> argument(name: String, type: ArgumentType<T>): RequiredArgumentBuilder<S, T> = RequiredArgumentBuilder(name, type)
    }
}
