/*
 * Lays out the marketplace screen in three columns and keeps the right-hand section rail in step
 * with the scroll position of the center grid. Anchors pair each anchor divider's label with its
 * index in the entry list. The rail highlights the section whose anchor was last passed by a line
 * one third down the viewport, unless a rail click jumped there and the grid has not moved since.
 * Each rail entry also gets the number of items that follow its divider before the next anchor.
 */
package org.melmevik.polyplus.client.gui.marketplace

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.gui.lobbyshell.centerColumn
import org.melmevik.polyplus.client.gui.lobbyshell.leftColumn
import org.melmevik.polyplus.client.gui.lobbyshell.rightColumn
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeEntry

private const val SECTION_LINE_DIVISOR = 3

// The current section is the last anchor at or above a line one third down the viewport.
private fun sectionOnScreen(gridState: LazyGridState, anchors: List<Int>): Int? {
    val info = gridState.layoutInfo
    // For a viewport from 0 to 900 the line sits at 300.
    val line = info.viewportStartOffset + (info.viewportEndOffset - info.viewportStartOffset) / SECTION_LINE_DIVISOR
    val reached = info.visibleItemsInfo
        .filter { it.offset.y <= line }
        .maxOfOrNull { it.index }
        ?: gridState.firstVisibleItemIndex
    // Above the first anchor, the first anchor still counts as active; with no anchors the result
    // is null.
    return anchors.lastOrNull { it <= reached } ?: anchors.firstOrNull()
}

@Composable
fun BoxScope.MarketplaceLayout(
    state: MarketplaceState,
    onBack: () -> Unit,
    onWardrobe: () -> Unit,
) {
    val grid = rememberLazyGridState()
    val scope = rememberCoroutineScope()

    val entries = state.entries
    // Recomputed only when the entry list changes, so the anchor list and the derived state keyed
    // on it stay stable between recompositions.
    val anchors = remember(entries) {
        entries.mapIndexedNotNull { index, entry ->
            (entry as? WardrobeEntry.Divider)?.takeIf { it.anchor }?.let { it.label to index }
        }
    }
    var jump by remember { mutableStateOf<RailJump?>(null) }
    val active by remember(anchors) {
        derivedStateOf {
            // A rail click keeps its section selected until the grid is scrolled away from where the jump landed.
            val j = jump
            if (j != null && j.firstItem == grid.firstVisibleItemIndex &&
                j.firstOffset == grid.firstVisibleItemScrollOffset
            ) {
                j.section
            } else {
                sectionOnScreen(grid, anchors.map { it.second })
            }
        }
    }
    val rail = anchors.mapIndexed { position, (label, index) ->
        val next = anchors.getOrNull(position + 1)?.second ?: entries.size
        val selected = active == index
        val onClick: () -> Unit = remember(scope, grid, index) {
            {
                scope.launch {
                    grid.scrollToItem(index)
                    // Waiting one frame records where the grid actually settled, which can differ
                    // from the requested index when scrolling is clamped near the end.
                    withFrameNanos { }
                    jump = RailJump(index, grid.firstVisibleItemIndex, grid.firstVisibleItemScrollOffset)
                }
            }
        }
        // A divider at index 4 with the next anchor at 10 gives 5 items, leaving out the divider
        // itself.
        RailEntry(label, next - index - 1, selected, onClick)
    }

    PreviewColumn(state, onWardrobe, leftColumn())
    MarketBody(state, grid, entries, onBack, centerColumn())
    CategoryRail(rail, rightColumn())
}
