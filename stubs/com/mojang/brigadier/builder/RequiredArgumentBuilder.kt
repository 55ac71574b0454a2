// Stand-in for Brigadier's argument node (Mojang's command library; no registry serves it): a named
// word parsed by its type.
package com.mojang.brigadier.builder

import com.mojang.brigadier.arguments.ArgumentType

class RequiredArgumentBuilder<S, T> private constructor(val name: String, val type: ArgumentType<T>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>() {
    override fun getThis(): RequiredArgumentBuilder<S, T> = this

    companion object {
        @JvmStatic
        fun <S, T> argument(name: String, type: ArgumentType<T>): RequiredArgumentBuilder<S, T> = RequiredArgumentBuilder(name, type)
    }
}
