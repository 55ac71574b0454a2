// Stand-in for OneConfig's scroll container (the maker's library, not served): its content scrolls
// vertically with the given state.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun ScrollContainer(
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable () -> Unit,
) {
    Box(modifier) {
        Box(Modifier.verticalScroll(scrollState)) { content() }
    }
}
