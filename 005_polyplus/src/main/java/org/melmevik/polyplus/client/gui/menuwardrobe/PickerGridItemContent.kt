/*
 * Renders one picker grid cell: invoke takes the entry at index, decides its highlight, and gives
 * PickerTile focus and click callbacks; clicks go through pickerGridClick with shared last-click
 * key, time and current model state.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Content of one cell in the picker grid. */
private class PickerGridItemContent(
    private val items: List<PickerEntry>,
    private val model: PickerModel,
    private val cursor: String,
    private val onTileFocus: (PickerEntry) -> Unit,
    private val onTileClick: (PickerEntry) -> Unit,
    private val current: State<PickerModel>,
    private val lastClickKey: MutableState<String>,
    private val lastClickAt: MutableLongState,
) {
    @Composable operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val entry = items[index]
        // A tile is highlighted when its key matches the selected entry's key, or the cursor too
        // but only when picksToWheel is set.
        val highlighted = entry.key == model.selected?.key || (model.picksToWheel && entry.key == cursor)
        PickerTile(
            entry,
            model,
            highlighted,
            { onTileFocus(entry) },
            { pickerGridClick(onTileClick, lastClickKey, lastClickAt, current, entry) },
        )
    }
}
