// Stand-in: org.melmevik.design's drag-to-reorder is OneConfig's under another name; its list form
// names the axis `vertical` and takes wrapAround/itemKey flags that OneConfig's reorder has no use for.
package org.melmevik.design.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.reorderAutoScroll as oneConfigReorderAutoScroll
import org.melmevik.oneconfig.api.ui.v1.components.reorderContainer as oneConfigReorderContainer
import org.melmevik.oneconfig.api.ui.v1.components.reorderOverlay as oneConfigReorderOverlay

typealias GridReorderState = org.melmevik.oneconfig.api.ui.v1.components.GridReorderState

@Composable
@Suppress("UNUSED_PARAMETER")
fun rememberGridReorderState(
    state: LazyListState,
    onMove: (Int, Int) -> Unit,
    onDragEnd: () -> Unit,
    dropRange: (Int) -> IntRange,
    onClick: (Any) -> Unit,
    vertical: Boolean = true,
    wrapAround: Boolean = false,
    itemKey: Any? = null,
    reverseLayout: Boolean = false,
): GridReorderState = org.melmevik.oneconfig.api.ui.v1.components.rememberGridReorderState(
    state, onMove, onDragEnd, dropRange, onClick, axis = vertical, reverseLayout = reverseLayout,
)

fun Modifier.reorderContainer(state: GridReorderState): Modifier = oneConfigReorderContainer(state)

fun Modifier.reorderOverlay(state: GridReorderState): Modifier = oneConfigReorderOverlay(state)

fun Modifier.reorderAutoScroll(state: GridReorderState): Modifier = oneConfigReorderAutoScroll(state)
