package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.reorderAutoScroll
import org.melmevik.oneconfig.api.ui.v1.components.reorderContainer
import org.melmevik.oneconfig.api.ui.v1.components.reorderOverlay

/** Ordered-grid body; while a card is dragged it's drawn on the overlay. */
@Composable
private fun BoxScope.ServerGridContent(
    reorder: ServerReorder,
    gridState: LazyGridState,
    canReorder: Boolean,
    lobby: LobbyShell,
    onDelete: (ServerEntry) -> Unit,
) {
    // The reorder container and auto-scroll sit on the Box that holds both the grid and the
    // overlay card, so the dragged card is placed within the same area the grid fills.
    Box(
        modifier = Modifier.fillMaxSize().reorderContainer(reorder.state).reorderAutoScroll(reorder.state),
        contentAlignment = Alignment.TopStart,
    ) {
        // The column count follows the width: as many columns as fit at SERVER_CARD_MIN_WIDTH
        // each, with the gaps taken into account.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(SERVER_CARD_MIN_WIDTH),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            verticalArrangement = Arrangement.spacedBy(PageGrid.gap),
            horizontalArrangement = Arrangement.spacedBy(PageGrid.gap),
        ) {
            // Keying by entry.key keeps each card's state with its entry as entries move; keys
            // must be unique, since the lazy grid rejects duplicates.
            itemsIndexed(reorder.entries, key = { _, entry -> entry.key }) { _, entry ->
                ServerGridItem(entry, reorder, canReorder, lobby, onDelete)
            }
        }
        // The dragged card is drawn on top of the grid.
        reorder.overlayEntry?.let { entry ->
            ServerCard(lobby, entry, canReorder, onDelete, modifier = Modifier.reorderOverlay(reorder.state))
        }
    }
}

/** Grouped-grid body; entry slots take one cell, other slots span the whole line. */
@Composable
private fun BoxScope.GroupedServerGridContent(
    gridState: LazyGridState,
    slots: List<ServerSlot>,
    lobby: LobbyShell,
    canMove: Boolean,
    onDelete: (ServerEntry) -> Unit,
) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(SERVER_CARD_MIN_WIDTH),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        verticalArrangement = Arrangement.spacedBy(PageGrid.gap),
        horizontalArrangement = Arrangement.spacedBy(PageGrid.gap),
    ) {
        // maxLineSpan is the current column count, so a non-entry slot always fills its own row.
        // Keys must be unique across all slot kinds.
        itemsIndexed(
            slots,
            key = { _, slot -> slot.key },
            span = { _, slot -> if (slot is EntrySlot) GridItemSpan(1) else GridItemSpan(maxLineSpan) },
        ) { _, slot ->
            GroupedServerGridItem(slot, lobby, canMove, onDelete)
        }
    }
}
