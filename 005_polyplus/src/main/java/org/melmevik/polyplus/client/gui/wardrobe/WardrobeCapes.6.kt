/*
 * Shows a modal dialog where the user drags rows to reorder the cape providers. A drag edits a
 * local copy of the list, and only the drop saves it through CapeOrder.setOrder. The row equal to
 * the local winner is marked active.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.ModalDialog
import org.melmevik.design.ui.components.rememberGridReorderState
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.cosmetics.capes.CapeOrder
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider

@Composable
private fun CapeOrderSheet(onDismiss: () -> Unit) {
    val theme = PolyTheme.current
    val revision = CapeOrder.revision
    val winner = rememberLocalCapeWinner()
    // Every available provider except the PolyPlus cape can be reordered.
    val movable = remember(revision) {
        CapeOrder.available().filter { it != CapeProvider.POLYPLUS }
    }
    // Order while a drag is in progress; written to CapeOrder when the drag ends.
    var dragged by remember { mutableStateOf<List<CapeProvider>?>(null) }
    // The dragged copy is used only while its size matches movable, so a provider list that
    // changes mid-drag replaces it. For example, a dragged list of 3 against a movable list of 4
    // falls back to movable.
    val rows = dragged?.takeIf { it.size == movable.size } ?: movable
    // The move callback reads rows through this state, so each step builds on the order left by
    // the previous step.
    val currentRows by rememberUpdatedState(rows)
    val listState = rememberLazyListState()
    // Moving from 0 to 2 on [A, B, C] removes A and inserts it at 2, giving [B, C, A].
    val reorder = rememberGridReorderState(
        listState,
        { from, to -> dragged = currentRows.toMutableList().apply { add(to, removeAt(from)) } },
        {
            // Clearing dragged after saving makes rows come from movable again, which is rebuilt
            // only when CapeOrder.revision changes.
            dragged?.let(CapeOrder::setOrder)
            dragged = null
        },
        { it..it },
        {},
        vertical = true,
        wrapAround = false,
        itemKey = null,
        reverseLayout = false,
    )

    ModalDialog(
        onDismiss,
        width = 420.dp,
        title = {
            Text(text = stringResource(Res.string.wardrobe_order_label))
        },
        actions = {
            Button(
                text = stringResource(Res.string.wardrobe_order_close),
                onClick = onDismiss,
            )
        },
        dismissOnClickOutside = false,
    ) {
        Text(
            text = stringResource(Res.string.wardrobe_order_hint),
            style = theme.typography.bodySmall,
            color = theme.colors.textSecondary,
        )
        LazyColumn(state = listState) {
            itemsIndexed(rows) { index, cape ->
                CapeOrderRow(
                    cape = cape,
                    index = index,
                    reorder = reorder,
                    active = cape == winner,
                )
            }
        }
    }
}
