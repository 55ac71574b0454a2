package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Chip
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem

/**
 * Zero gap, so adjacent tiles touch; the same value sets both row and column spacing.
 */
private val TileGap: Dp = 0.dp

@Composable
private fun BoxScope.pickerGrid(
    grid: LazyGridState,
    shown: List<PickerEntry>,
    model: PickerModel,
    cursor: String,
    onTileClick: (PickerEntry) -> Unit,
    current: State<PickerEntry?>,
    lastClickKey: MutableState<String?>,
    lastClickAt: MutableLongState,
) {
    // Always three columns whatever the width; the bottom padding leaves 8dp of space after the
    // last row when scrolled to the end.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        state = grid,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 2.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(TileGap),
        verticalArrangement = Arrangement.spacedBy(TileGap),
    ) {
        // The grid's own scope is passed explicitly as `this`. The last-click key and time are
        // state owned by the caller, not created here, so they are shared with it.
        pickerGridItems(shown, model, cursor, onTileClick, current, lastClickKey, lastClickAt, this)
    }
}

@Composable
private fun EmptySlotOpenButton(open: () -> Unit) {
    TextButton(
        text = "Open Marketplace",
        onClick = open,
        variant = ControlStyle.Primary,
    )
}

// One chip per variant of the item; the chip of the currently picked variant is selected.
@Composable
private fun FlowRowScope.LabeledPickerChips(variantItem: CosmeticUiItem, model: PickerModel) {
    for (variant in variantItem.variants) {
        Chip(
            variant.name,
            model.variantOf(variantItem) == variant.id,
            { model.onPickVariant(variantItem, variant.id) },
        )
    }
}
