/*
 * Shows picker entries in a scrollable grid with a visible scrollbar, and offers a helper that
 * scrolls to an item only when it is not already fully visible. PickerGrid keeps the latest model
 * and the last clicked key and time across recompositions, then hands them, along with the focus
 * and click callbacks, to pickerGrid.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.melmevik.design.ui.components.ScrollContainer

// Scrolls the grid to the item unless it is already fully inside the viewport.
private fun CoroutineScope.revealItem(grid: LazyGridState, index: Int) {
    val viewport = grid.layoutInfo.viewportEndOffset
    val target = grid.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
    // An item missing from visibleItemsInfo counts as out of view. For example, with the viewport
    // ending at 400, an item at y 350 with height 80 ends at 430 and triggers a scroll.
    val inView = target?.let { it.offset.y >= 0 && it.offset.y + it.size.height <= viewport } ?: false
    if (!inView) {
        // The scroll animation suspends, so it runs in a launched coroutine and this function
        // returns at once.
        launch { grid.animateScrollToItem(index) }
    }
}

@Composable
private fun PickerGrid(
        model: PickerModel,
        shown: List<PickerEntry>,
        grid: LazyGridState,
        cursor: String,
        gridFocused: Boolean,
        onTileFocus: (PickerEntry) -> Unit,
        onTileClick: (PickerEntry) -> Unit,
) {
    // The wrapper lets long-lived callbacks read the newest model without being recreated.
    val current = rememberUpdatedState(model)
    // The last clicked key starts as null and the time as 0, and both survive recomposition.
    val lastClickKey = remember { mutableStateOf<Any?>(null) }
    val lastClickAt = remember { mutableLongStateOf(0L) }
    ScrollContainer(
            state = grid,
            modifier = Modifier.fillMaxSize(),
            showScrollbar = true,
    ) {
        pickerGrid(
            grid = grid,
            shown = shown,
            model = model,
            cursor = cursor,
            onTileFocus = onTileFocus,
            onTileClick = onTileClick,
            current = current,
            gridFocused = gridFocused,
            lastClickKey = lastClickKey,
            lastClickAt = lastClickAt,
        )
    }
}
