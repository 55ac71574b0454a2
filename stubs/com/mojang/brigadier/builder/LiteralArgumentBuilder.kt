// Stand-in for Brigadier's literal node (Mojang's command library; no registry serves it): a fixed word.
package com.mojang.brigadier.builder

class LiteralArgumentBuilder<S> private constructor(val literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>() {
    override fun getThis(): LiteralArgumentBuilder<S> = this

    companion object {
        @JvmStatic
        fun <S> literal(name: String): LiteralArgumentBuilder<S> = LiteralArgumentBuilder(name)
    }
}
