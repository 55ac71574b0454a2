/*
 * Builds the body of the cape-order sheet and links a cached type switch over MojangCapeState. The
 * sheet shows a hint, a locked PolyPlus row, and a height-capped scroll area whose rows come from
 * capeOrderSheetList. Toggling a provider only writes through CapeOrder.setEnabled, and the rows
 * read the flag back from CapeOrder.isEnabled. typeSwitchSite gets the SwitchBootstraps.typeSwitch
 * handle from typeSwitchHandle, then binds a call site labelled Loaded then Unavailable. Both
 * results sit in the two BootstrapLinkage cells, so linking happens once and a failed link is
 * rethrown on every later call.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray
import org.melmevik.design.ui.components.GridReorderState
import org.melmevik.design.ui.components.Icon
import org.melmevik.design.ui.components.ScrollContainer
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyThemeData
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.cosmetics.capes.CapeOrder
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider

/**
 * winner is the provider whose cape is currently displayed. It marks the pinned row as showing and
 * is passed on to the list.
 */
@Composable
private fun capeOrderSheetContent(
    theme: PolyThemeData,
    winner: CapeProvider?,
    listState: LazyListState,
    reorder: GridReorderState<Any?>,
    rows: List<Any?>,
    scope: ColumnScope,
) {
    scope.apply {
        Text(
            "Each player shows the cape from the first provider here that has one. " +
                "Drag to change the order. PolyPlus always stays on top.",
            color = theme.textColorSecondary,
            style = theme.typography.small,
        )

        // PolyPlus is pinned above the reorderable list and cannot be moved.
        CapeOrderRow(
            provider = CapeProvider.POLYPLUS,
            enabled = CapeOrder.isEnabled(CapeProvider.POLYPLUS),
            locked = true,
            showing = winner == CapeProvider.POLYPLUS,
        )

        // Capping the height at ORDER_LIST_MAX_HEIGHT makes the list scroll inside the sheet
        // instead of stretching it. The same listState is used for both the container and the
        // list, so dragging and scrolling stay in step.
        ScrollContainer(
            listState = listState,
            modifier = Modifier.fillMaxWidth()
                .heightIn(max = ORDER_LIST_MAX_HEIGHT),
        ) {
            capeOrderSheetList(reorder, listState, rows, winner, this)
        }
    }
}
