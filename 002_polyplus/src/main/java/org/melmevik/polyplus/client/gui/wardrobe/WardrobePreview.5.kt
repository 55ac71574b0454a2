/*
 * Provides private helpers for the wardrobe preview: thin read and write wrappers over Compose
 * state holders, size-change handlers that copy measured heights into state, a vertical panel
 * offset, and a wrapping row of variant chips. The state holders are passed in by callers, so each
 * write lands in state the caller owns and any composable reading it sees the new value.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.network.http.responses.BodySlot

private fun ReadHeaderHeight(headerHeight: MutableIntState): Int = headerHeight.intValue

private fun WriteHeaderHeight(headerHeight: MutableIntState, value: Int) {
    headerHeight.intValue = value
}

private fun ReadWasEquipped(wasEquipped: MutableState<Boolean>): Boolean = wasEquipped.value

private fun WriteWasEquipped(wasEquipped: MutableState<Boolean>, value: Boolean) {
    wasEquipped.value = value
}

private fun ReadDroppedVariant(droppedVariant: MutableState<Int?>): Int? = droppedVariant.value

private fun WriteDroppedVariant(droppedVariant: MutableState<Int?>, value: Int?) {
    droppedVariant.value = value
}

private fun ReadPreviewPieces(previewPieces: MutableState<Map<BodySlot, Int>>): Map<BodySlot, Int> = previewPieces.value

/**
 * Replaces the slot-to-value map as a whole; there is no per-slot update here.
 */
private fun WritePreviewPieces(previewPieces: MutableState<Map<BodySlot, Int>>, value: Map<BodySlot, Int>) {
    previewPieces.value = value
}

private fun ReadCustomOpen(customOpen: MutableState<Boolean>): Boolean = customOpen.value

private fun WriteCustomOpen(customOpen: MutableState<Boolean>, value: Boolean) {
    customOpen.value = value
}

// Default no-op callbacks of the preview panel.
private fun PreviewPanelCallback(it: Int) {
}

private fun PreviewPanelCallbackAlt(it: Int) {
}

private fun PreviewPanelBoxedCallback(it: Int?) {
}

/**
 * Only the measured height is stored; the width is discarded.
 */
private fun OnPanelSizeChanged(panelHeight: MutableIntState, size: IntSize) {
    WritePanelHeight(panelHeight, size.height)
}

/**
 * The shift is purely vertical: previewShift 24 gives IntOffset(0, 24), in pixels, with x always
 * 0.
 */
private fun PreviewPanelOffset(previewShift: Int, density: Density): IntOffset =
    IntOffset(0, previewShift)

/**
 * Same as the panel handler: the header's measured height replaces the stored value, and its width
 * is ignored.
 */
private fun OnHeaderSizeChanged(headerHeight: MutableIntState, size: IntSize) {
    WriteHeaderHeight(headerHeight, size.height)
}

private fun ContainsMember(members: Set<Int>, id: Int): Boolean = members.contains(id)

@Composable
private fun VariantChipsContent(
    variants: List<CosmeticVariantUi>,
    selectedVariantId: Int?,
    ownedVariantIds: Set<Int>,
    onSelect: (Int) -> Unit,
) {
    // Chips wrap onto new lines when the row is full, with 6dp gaps both across and down.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        variants.forEach { v ->
            val selected = selectedVariantId != null && v.id == selectedVariantId
            // Example: owned {1, 2}, selected 2: chip 1 is dimmed, chip 2 is selected and not
            // dimmed, and unowned chip 3 is neither.
            VariantChip(
                variant = v,
                selected = selected,
                // Owned variants other than the selected one are dimmed.
                dimmed = v.id in ownedVariantIds && (selectedVariantId == null || v.id != selectedVariantId),
                onClick = { onSelect(v.id) },
            )
        }
    }
}

/**
 * Sets the layer's alpha from inside a graphics layer block, where 0 is fully transparent and 1 is
 * opaque.
 */
private fun SetDimAlpha(dimAlpha: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = dimAlpha
}
