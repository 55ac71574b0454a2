package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.lazy.grid.LazyGridState

/** Restores the grid scroll position stored in a [WardrobeReturnPoint]. */
private suspend fun restoreGridScroll(gridState: LazyGridState, back: WardrobeReturnPoint) {
    // The offset is in pixels past the item's start, so partial scroll is restored.
    gridState.scrollToItem(back.scrollIndex, back.scrollOffset)
}
