// Stand-in for Brigadier's argument type (Mojang's command library; no registry serves it): parses
// one word of the input.
package com.mojang.brigadier.arguments

interface ArgumentType<T> {
    fun parse(word: String): T
}
