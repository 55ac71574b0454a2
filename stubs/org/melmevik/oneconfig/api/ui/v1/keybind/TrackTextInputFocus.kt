// Stand-in for OneConfig's text-input focus modifier (the maker's library, not served): a text
// field reports to TextInputFocus while it has keyboard focus, so key bindings stay quiet.
package org.melmevik.oneconfig.api.ui.v1.keybind

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged

fun Modifier.trackTextInputFocus(): Modifier = composed {
    val owner = remember { Any() }
    DisposableEffect(owner) { onDispose { TextInputFocus.focus(owner, false) } }
    onFocusChanged { TextInputFocus.focus(owner, it.isFocused) }
}
