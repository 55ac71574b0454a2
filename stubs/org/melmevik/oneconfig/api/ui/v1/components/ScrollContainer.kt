// Stand-in for OneConfig's scroll container (the maker's library, not served): its content, laid
// one after another along the scroll direction, scrolls with the given state, vertically or
// horizontally, with a scrollbar beside it when asked;
// for lazy lists and grids the state is the list's own and the content scrolls itself.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun ScrollContainer(
    scrollState: ScrollState? = null,
    modifier: Modifier = Modifier,
    direction: Orientation = Orientation.Vertical,
    horizontal: Boolean = direction == Orientation.Horizontal,
    vertical: Boolean = !horizontal,
    showScrollbar: Boolean = true,
    enabled: Boolean = true,
    reverseScrolling: Boolean = false,
    fadeEdges: Boolean = false,
    snap: Boolean = false,
    hideHorizontalScroll: Boolean = false,
    hideVerticalScroll: Boolean = false,
    state: ScrollState? = null,
    content: @Composable () -> Unit,
) {
    val scroll = scrollState ?: state ?: rememberScrollState()
    val across = horizontal && !vertical
    val inner = if (across) Modifier.horizontalScroll(scroll, enabled, reverseScrolling = reverseScrolling)
    else Modifier.verticalScroll(scroll, enabled, reverseScrolling = reverseScrolling)
    Box(modifier) {
        if (across) Row(inner) { content() } else Column(inner) { content() }
        val hidden = if (across) hideHorizontalScroll else hideVerticalScroll
        if (showScrollbar && !hidden) Scrollbar(rememberScrollbarAdapter(scroll), across)
    }
}

/** A scroll container round a lazy list that scrolls with [lazyState]. */
@Composable
fun ScrollContainer(
    lazyState: LazyListState,
    modifier: Modifier = Modifier,
    horizontal: Boolean = false,
    vertical: Boolean = !horizontal,
    showScrollbar: Boolean = true,
    fadeEdges: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) = Box(modifier) {
    content()
    if (showScrollbar) Scrollbar(rememberScrollbarAdapter(lazyState), horizontal && !vertical)
}

/** A scroll container round a lazy grid that scrolls with [lazyState]; its content is placed in the container's box. */
@Composable
fun ScrollContainer(
    lazyState: LazyGridState,
    modifier: Modifier = Modifier,
    horizontal: Boolean = false,
    vertical: Boolean = !horizontal,
    showScrollbar: Boolean = true,
    fadeEdges: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) = Box(modifier) {
    content()
    if (showScrollbar) Scrollbar(rememberScrollbarAdapter(lazyState), horizontal && !vertical)
}

@Composable
private fun BoxScope.Scrollbar(adapter: ScrollbarAdapter, across: Boolean) {
    if (across) HorizontalScrollbar(adapter, Modifier.align(Alignment.BottomStart).fillMaxWidth())
    else VerticalScrollbar(adapter, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
}

/** The lazy grid's scroll container given its grid state as [state] (the wardrobe grid). */
@Composable
fun ScrollContainer(state: LazyGridState, modifier: Modifier = Modifier, horizontal: Boolean = false, content: @Composable BoxScope.() -> Unit) =
    ScrollContainer(lazyState = state, modifier = modifier, horizontal = horizontal, content = content)
