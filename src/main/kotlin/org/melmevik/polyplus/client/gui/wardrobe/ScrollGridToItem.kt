package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.lazy.grid.LazyGridState

/** Scrolls the lazy grid to an item index. */
private suspend fun scrollGridToItem(gridState: LazyGridState, index: Int) {
    // This jumps to the item without animation, with a zero offset that aligns the item's start.
    gridState.scrollToItem(index)
}
