// Stand-in for OneConfig's escape hook (the maker's library, not served): while it is composed,
// Escape runs onEscape before anything else closes (it sits on the EscapeStack).
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

@Composable
fun EscapeCloses(onEscape: () -> Unit) {
    val current by rememberUpdatedState(onEscape)
    DisposableEffect(Unit) {
        val close = { current() }
        EscapeStack.push(close)
        onDispose { EscapeStack.remove(close) }
    }
}
