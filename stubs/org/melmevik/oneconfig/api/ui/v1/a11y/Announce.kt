// Stand-in for OneConfig's announcement (the maker's library, not served): while shown, it says
// its text once to a screen reader (through A11y), and again when the text changes.
package org.melmevik.oneconfig.api.ui.v1.a11y

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
fun Announce(text: String) {
    LaunchedEffect(text) { A11y.announce(text) }
}
