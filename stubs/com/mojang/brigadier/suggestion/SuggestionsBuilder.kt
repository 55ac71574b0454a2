// Stand-in for Brigadier's suggestions builder (Mojang's command library; no registry serves it): collects
// the words offered for an argument.
package com.mojang.brigadier.suggestion

import java.util.concurrent.CompletableFuture

class SuggestionsBuilder {
    private val words = ArrayList<String>()

    fun suggest(text: String): SuggestionsBuilder = apply { words += text }

    fun buildFuture(): CompletableFuture<Suggestions> = CompletableFuture.completedFuture(Suggestions(words.toList()))
}
