package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Adds one [PickerTile] per entry to the wardrobe grid. A tile counts as selected when it
 * holds the model's selection or, for pickers that pick to the wheel, sits under the cursor.
 * The click action is remembered per entry so tiles keep the same callback across recompositions.
 */
internal fun LazyGridScope.pickerGridItems(
    items: List<PickerEntry>,
    model: PickerModel,
    cursor: String?,
    onTileClick: (PickerEntry) -> Unit,
    current: State<PickerModel>,
    lastClickKey: MutableState<String?>,
    lastClickAt: MutableLongState,
) {
    // Tiles match on key rather than identity, so entries that share a key are selected together.
    items(items) { entry ->
        val isSelected = entry.key == model.selected?.key ||
                (model.picksToWheel && entry.key == cursor)
        // Rebuilt only when entry, onTileClick or current changes. lastClickKey and lastClickAt
        // are not keys, so the action keeps the state objects it was first given. Every tile
        // shares those two states.
        val clickFn = remember(entry, onTileClick, current) {
            { pickerGridClick(onTileClick, lastClickKey, lastClickAt, current, entry) }
        }
        PickerTile(
            entry = entry,
            model = model,
            selected = isSelected,
            onClick = clickFn,
        )
    }
}
