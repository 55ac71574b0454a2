/*
 * Draws one picker-grid cell: reads the item at the index, decides its highlight, and gives
 * PickerTile a remembered click handler.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class PickerGridItemContent(
    private val items: List<Any>,
    private val model: PickerModel,
    private val cursor: String,
    private val onTileClick: (PickerEntry) -> Unit,
    private val current: State<PickerModel>,
    private val lastClickKey: MutableState<String?>,
    private val lastClickAt: MutableLongState,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Suppress("ktlint:standard:function-naming")
    @Composable
    override fun invoke(
        p1: LazyGridItemScope,
        p2: Int,
    ) {
        val entry = items[p2] as PickerEntry
        // Highlighted if its key matches the selected entry, or, when picksToWheel is set, equals
        // cursor, even with nothing selected.
        val isSelected = entry.key == model.selected?.key || (model.picksToWheel && entry.key == cursor)
        // Recreated only when callback, model state or entry change; the shared last-click states
        // are passed through, not used as keys.
        val onClick: () -> Unit = remember(onTileClick, current, entry) {
            PickerGridTileClick(entry, onTileClick, lastClickKey, lastClickAt, current)
        }
        PickerTile(entry, model, isSelected, onClick)
    }
}
