/*
 * Renders a wardrobe picker's aura colour control and empty-slot icon, and moves the picker cursor
 * for keyboard or controller navigation. The cursor is a stored entry key rather than an index, so
 * each move re-filters the entries and finds the key again. On controller, a virtual "get-more"
 * slot can follow the entries; choosing a real entry may apply it at once.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.cosmetics.colors.ColourSaves
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.wardrobe.AuraColorPopup
import org.melmevik.polyplus.client.gui.wardrobe.AuraSwatchRow

/** Aura swatch row with a toggleable custom colour popup; disabled while an aura save is pending. */
@Composable
private fun AuraControl(aura: AuraChoice) {
    // Local to this composable: the swatch row toggles it and the popup's dismiss closes it.
    var customOpen by remember { mutableStateOf(false) }
    // While an aura save is pending, both the row and the popup are disabled.
    val saving = ColourSaves.auraPending()
    Box(contentAlignment = Alignment.TopStart) {
        AuraSwatchRow(
            aura.color, customOpen, { customOpen = !customOpen }, aura.onCommit, enabled = !saving
        )
        if (customOpen) {
            AuraColorPopup(
                aura.color, aura.onPreview, aura.onCommit, { customOpen = false }, enabled = !saving
            )
        }
    }
}

@Composable
fun SlotPlaceholder() {
    ThemedIcon("plus", PolyTheme.current.textColorSecondary, 14.dp)
}

/** moves the picker cursor by [delta] over the filtered entries; returns whether it moved. */
internal fun slotPickerMove(
    scope: CoroutineScope,
    grid: LazyGridState,
    current: State<PickerModel>,
    filter: MutableState<PickerFilter>,
    query: MutableState<String>,
    cursor: MutableState<String?>,
    delta: Int,
    controller: Boolean,
): Boolean {
    // Filtering on every call keeps indexes in step with what the grid currently shows.
    val list = current.value.entries.filter { matches(it, filter.value, query.value) }
    // on controller, a "get-more" slot follows the last entry when the marketplace is available
    val getMore = controller && current.value.onMarketplace != null
    // The "get-more" slot takes index list.size, so five entries give last = 5 rather than 4.
    val last = if (getMore) list.size else list.lastIndex
    if (last < 0) return false
    val key = cursor.value
        ?: current.value.selected?.key ?: current.value.target?.key
    val from = if (getMore && key == "get-more") list.size else list.indexOfFirst { it.key == key }
    val to = from + delta
    // controller: stepping up off the top row or down off the last row leaves the grid
    if (controller && from >= 0 && (to < 0 || (to > last && from / 3 == last / 3))) return false
    val target = when {
        // A key not found among the filtered entries sends the cursor to the first slot.
        from < 0 -> 0
        else -> to.coerceIn(0, last)
    }
    // Clamping at an edge gives the same slot, which counts as no move.
    if (target == from) return false
    revealItem(scope, grid, target)
    if (target == list.size) {
        cursor.value = "get-more"
        return true
    }
    val entry = list[target]
    cursor.value = entry.key
    // Entries are picked only when picks don't go to the wheel; the "get-more" slot is never
    // picked.
    if (!current.value.picksToWheel) current.value.onPick(entry)
    return true
}
