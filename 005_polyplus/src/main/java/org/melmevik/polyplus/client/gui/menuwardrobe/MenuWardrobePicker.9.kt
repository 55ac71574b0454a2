/*
 * Builds parts of a wardrobe picker screen in Compose: the scrolling tile grid, a
 * focus-to-callback adapter, the empty-slot button and the footer chips. The grid body passes all
 * tile data, callbacks and click state through to pickerGridItems, which renders the tiles. The
 * footer chips send variant picks to the model. Failed colour switches go back to it too, as
 * status text from colourFailureMessage, and every chip is disabled while coloursBusy is true.
 */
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
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.Chip
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.TextButton
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.CustomColours
import org.melmevik.polyplus.client.gui.wardrobe.CustomColoursChip
import org.melmevik.polyplus.client.gui.wardrobe.colourFailureMessage
import org.melmevik.polyplus.client.gui.wardrobe.useDesignedColours

// Body of the picker grid's scroll container: a fixed three-column grid of tiles.
@Composable
private fun BoxScope.pickerGridBody(
    grid: LazyGridState,
    shown: List<PickerEntry>,
    model: PickerModel,
    cursor: String?,
    onTileFocus: (PickerEntry) -> Unit,
    onTileClick: (PickerEntry) -> Unit,
    current: State<CurrentSlot>,
    gridFocused: Boolean,
    lastClickKey: MutableState<Any?>,
    lastClickAt: MutableLongState,
) {
    // The caller owns the LazyGridState, so scroll position survives recomposition of this body.
    // Fixed(3) keeps three columns at any width, so tiles widen or narrow with the container.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize(),
        state = grid,
        contentPadding = PaddingValues(top = 2.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(TileGap),
        horizontalArrangement = Arrangement.spacedBy(TileGap),
    ) {
        // lastClickKey and lastClickAt are caller-held mutable states, so their values persist
        // across recompositions of this grid.
        pickerGridItems(
            shown,
            model,
            cursor,
            onTileFocus,
            onTileClick,
            current,
            lastClickKey,
            lastClickAt,
            gridFocused,
        )
    }
}

// Notifies the tile once it gains focus.
private fun pickerTileFocusHandler(onFocus: () -> Unit): (FocusState) -> Unit = {
    if (it.isFocused) {
        // Only focus gains reach the callback. Losing focus is ignored, and each return of focus
        // fires it again.
        onFocus()
    }
}

/**
 * Shown when a slot has nothing in it; the single primary button calls open with no arguments.
 */
@Composable
private fun emptySlotActions(open: () -> Unit) {
    TextButton("Open Marketplace", open, style = ControlStyle.Primary)
}

// Footer chips: one per registry variant (or a single "Default" chip when only custom colours exist),
// followed by the custom-colours chip when available.
@Composable
private fun FlowRowScope.pickerFooterChips(
    variantItem: CosmeticUiItem?,
    model: PickerModel,
    custom: CustomColours?,
    coloursBusy: Boolean,
) {
    if (variantItem != null) {
        for (variant in variantItem.variants) {
            // A variant is current when its id equals the one the model reports for this item.
            val current = variant.id == model.variantOf(variantItem)
            // The chip shows as selected only when its variant is current and custom colours are
            // not selected. With custom null, the safe call yields null, so a current variant
            // shows as selected.
            Chip(
                variant.name,
                current && custom?.selected != true,
                {
                    // Clicking the current variant while custom colours are active reverts to the
                    // designed colours, leaving the variant unchanged.
                    if (current && custom != null && custom.selected) {
                        custom.useDesigned { result ->
                            result.onFailure {
                                model.onStatus(
                                    colourFailureMessage(
                                        it,
                                        "Couldn't switch back to the default colors. Try again in a moment.",
                                    )
                                )
                            }
                        }
                    } else {
                        // Every other click records the variant, even a click on the
                        // already-current one.
                        model.onPickVariant(variantItem, variant.id)
                        // Designed colours for the variant's pieces are applied only when
                        // switching to a different variant.
                        if (!current) {
                            useDesignedColours(variant.pieces) { result ->
                                result.onFailure {
                                    model.onStatus(
                                        colourFailureMessage(
                                            it,
                                            "Couldn't switch to the designed colors. Try again in a moment.",
                                        )
                                    )
                                }
                            }
                        }
                    }
                },
                enabled = !coloursBusy,
            )
        }
    } else if (custom != null) {
        // Without a variant item, one Default chip stands in for the designed colours and is
        // selected whenever custom colours are not.
        Chip(
            "Default",
            !custom.selected,
            {
                custom.useDesigned { result ->
                    result.onFailure {
                        model.onStatus(
                            colourFailureMessage(
                                it,
                                "Couldn't switch back to the default colors. Try again in a moment.",
                            )
                        )
                    }
                }
            },
            enabled = !coloursBusy,
        )
    }
    // The custom-colours chip follows either branch, so it appears whenever custom colours exist.
    if (custom != null) {
        CustomColoursChip(custom)
    }
}
