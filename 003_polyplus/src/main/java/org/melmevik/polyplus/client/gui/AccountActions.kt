package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Builds and remembers the [AccountActions] hub, bound to the composition's own coroutine scope and recreated when
 * that scope changes.
 */
@Composable
fun rememberAccountActions(): AccountActions {
    // This scope is cancelled when the call leaves composition, stopping any work launched in it.
    val scope = rememberCoroutineScope()
    return remember(scope) { AccountActions(scope) }
}
