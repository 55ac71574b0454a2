/*
 * Renders one cell of the grouped grid: it takes the slot at index, builds one modifier, and picks
 * a card, folder header, section label or group header by the slot's type.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion

/**
 * One cell of the grouped grid: an animated, group-spaced modifier, then the
 * composable matching the slot's kind.
 */
@Composable
fun LazyGridItemScope.GroupedServerGridItemContent(
    items: List<ServerSlot>,
    index: Int,
    lobby: LobbyShell,
    canMove: Boolean,
    onDelete: (ServerEntry) -> Unit,
) {
    // index must lie within items, or this lookup throws.
    val slot = items[index]
    // Built once and passed to every branch, so each slot kind gets the same placement animation
    // and group spacing.
    val placed = Modifier.animateItem(placementSpec = Motion.itemPlacementSpec()).groupGap(slot, index)
    when (slot) {
        is EntrySlot -> ServerCard(lobby, slot.entry, canMove, onDelete, placed)
        is FolderSlot -> FolderHeader(lobby.servers, slot, placed)
        is SectionSlot -> SectionLabel(slot.label, placed)
        is GroupSlot -> GroupHeader(slot, placed)
    }
}
