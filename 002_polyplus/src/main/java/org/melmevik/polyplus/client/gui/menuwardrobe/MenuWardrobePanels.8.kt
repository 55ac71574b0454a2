package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.gui.lobbyshell.PanelSection
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

// Moves the active slot by delta along the rail, tells the wardrobe about it and gives the
// new row focus. With no active slot, stepping forward starts at the first row, stepping
// back at the last one.
private fun equippedRailStep(
    slots: List<RailSlot>,
    onSelect: (CosmeticType) -> Unit,
    scope: CoroutineScope,
    activeType: CosmeticType,
    requesters: List<FocusRequester>,
    delta: Int,
): Boolean {
    // An empty rail is the only case that returns false.
    if (slots.isEmpty()) return false
    val current = slots.indexOfFirst { it.type == activeType }
    val next = if (current < 0) {
        if (delta > 0) 0 else slots.lastIndex
    } else {
        (current + delta).coerceIn(0, slots.lastIndex)
    }
    if (next != current) onSelect(slots[next].type)
    scope.launch {
        // wait two frames so the row is laid out before it is asked to take focus
        withFrameNanos { }
        withFrameNanos { }
        // requestFocus can throw while the requester is not attached to a laid-out node, so a
        // failure here is dropped.
        runCatching { requesters[next].requestFocus() }
    }
    return true
}

// Unowned items that have at least one variant among ids, at most two of them.
private fun bundleOfferWithin(items: List<CosmeticUiItem>, ids: Collection<Int>): List<CosmeticUiItem> =
    items.filter { item -> !item.owned && item.variants.any { it.id in ids } }.take(2)

// Page content of the equipped rail: one section per group, one focusable row per slot.
// Requesters are handed out in slot order across all groups.
@Composable
private fun ColumnScope.EquippedRailGroups(
    groups: List<RailGroup>,
    requesters: List<FocusRequester>,
    activeType: CosmeticType,
    onSelect: (CosmeticType) -> Unit,
) {
    // The counter lives outside the group loop, so requesters must hold one entry per slot in
    // flattened slot order.
    var index = 0
    groups.forEachIndexed { groupIndex, group ->
        PanelSection(group.title, showDivider = groupIndex > 0) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                for (slot in group.slots) {
                    val requester = requesters[index++]
                    SlotRow(
                        slot,
                        slot.type == activeType,
                        requester,
                        remember(onSelect, slot) { { onSelect(slot.type) } },
                    )
                }
            }
        }
    }
}
