// Stand-in: org.melmevik.design's scroll container is OneConfig's under another name.
package org.melmevik.design.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer as OneConfigScrollContainer

@Composable
fun ScrollContainer(
    scrollState: ScrollState? = null,
    modifier: Modifier = Modifier,
    horizontal: Boolean = false,
    vertical: Boolean = !horizontal,
    fadeEdges: Boolean = false,
    content: @Composable () -> Unit,
) = OneConfigScrollContainer(scrollState, modifier, horizontal = horizontal, vertical = vertical, fadeEdges = fadeEdges, content = content)

/** A scroll container that scrolls with [scroll], showing its scrollbar or not. */
@Composable
fun ScrollContainer(scroll: ScrollState, modifier: Modifier = Modifier, showScrollbar: Boolean, content: @Composable () -> Unit) =
    OneConfigScrollContainer(scroll, modifier, showScrollbar = showScrollbar, content = content)

/** A scroll container round a lazy list that scrolls with [lazyState]. */
@Composable
fun ScrollContainer(lazyState: LazyListState, modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    OneConfigScrollContainer(lazyState, modifier) { content() }

/** A scroll container that scrolls with [state] in the given [orientation]. */
@Composable
fun ScrollContainer(state: ScrollState, modifier: Modifier = Modifier, orientation: Orientation, content: @Composable () -> Unit) =
    OneConfigScrollContainer(state, modifier, direction = orientation, content = content)
