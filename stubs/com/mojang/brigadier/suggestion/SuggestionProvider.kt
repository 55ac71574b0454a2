// Stand-in for Brigadier's suggestion provider (Mojang's command library; no registry serves it): what an
// argument offers while it is typed.
package com.mojang.brigadier.suggestion

import com.mojang.brigadier.context.CommandContext
import java.util.concurrent.CompletableFuture

fun interface SuggestionProvider<S> {
    fun getSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions>
}
