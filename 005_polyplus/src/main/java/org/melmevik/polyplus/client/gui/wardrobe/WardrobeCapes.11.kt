/*
 * Compose pieces for a sheet that reorders cape providers by dragging. The body lays out the
 * current rows in a lazy list and draws the dragged row again as a floating overlay, both driven
 * by one shared GridReorderState. Moves go through onOrderMoved, which stores the reordered list
 * in a caller-owned state. The Done button hands dismissal back to the caller.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.GridReorderState
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.reorderAutoScroll
import org.melmevik.design.ui.components.reorderContainer
import org.melmevik.design.ui.components.reorderOverlay
import org.melmevik.design.ui.components.withItemMoved
import org.melmevik.polyplus.client.cosmetics.capes.CapeOrder
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider

/** Moves a row within the current order; a successful move becomes the dragged order. */
private fun onOrderMoved(
    currentRows: State<List<CapeProvider>>,
    dragged: MutableState<List<CapeProvider>?>,
    from: Int,
    to: Int,
) {
    // A null result from withItemMoved leaves dragged as it was, so a failed move never clears an
    // order already in progress.
    currentRows.value.withItemMoved(from, to)?.let { dragged.value = it }
}

/** Maps every row index to no range. */
private val noRowRange: (Int) -> IntRange? = { null }

/** The sheet's Done button. */
@Composable
private fun RowScope.capeOrderDoneButton(onDismiss: () -> Unit) {
    TextButton("Done", onDismiss, style = ControlStyle.Primary)
}

/** The sheet body: the auto-scrolling reorder list plus the floating tile of the dragged row. */
@Composable
private fun BoxScope.capeOrderScrollArea(
    reorder: GridReorderState,
    listState: LazyListState,
    rows: List<CapeProvider>,
    winner: CapeProvider?,
) {
    // Both reorder modifiers sit on this Box, not on the LazyColumn, so the list and the overlay
    // drawn below it share one container.
    Box(modifier = Modifier.fillMaxWidth().reorderContainer(reorder).reorderAutoScroll(reorder)) {
        // The caller owns listState, so the scroll position survives recomposition of this body.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Rows are keyed by provider.id, so each row keeps its identity when the order
            // changes. Ids must be unique, since LazyColumn rejects duplicate keys and the overlay
            // lookup takes only the first match.
            itemsIndexed(rows, key = { _, provider -> provider.id }) { _, provider ->
                CapeOrderRow(provider, CapeOrder.isEnabled(provider), false, winner == provider, Modifier)
            }
        }
        // The row currently being dragged, drawn above the list.
        reorder.overlayKey?.let { key -> rows.firstOrNull { it.id == key } }?.let { provider ->
            CapeOrderRow(
                provider,
                CapeOrder.isEnabled(provider),
                false,
                winner == provider,
                Modifier.reorderOverlay(reorder),
            )
        }
    }
}
