package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

// ---- drag-and-drop ----------------------------------------------------------------------------

/**
 * One pack row: registers itself with [PackDragState] while composed, reports its position,
 * hides while it is the dragged or landing row, and wraps the [PackCard] in the context menu,
 * hover highlight, selection tint and drag gesture.
 */
@Composable
private fun PackRow(
    item: PackItem,
    side: PackSide,
    visible: List<String>,
    movable: (String) -> Boolean,
    view: PackView,
) {
    val session = view.session
    val drag = view.drag
    val accent = OneConfigTheme.accent
    // Selection is by id, so the tint follows the pack rather than its row position.
    val selected = item.id in session.picked
    // isHost and isLanding are read during composition, so the collapse, placement animation and
    // alpha follow drag state on recomposition.
    val isHost = drag.hidden(item.id)
    val isLanding = drag.landingHides(item.id)

    // Keyed on side and id, so a row whose side or id changes registers again. The effect is
    // disposed when the row leaves composition.
    DisposableEffect(side, item.id) { dragEffect(drag, side, item, this) }

    val shape = OneConfigTheme.shape(10.dp)

    Box(
        Modifier
            .fillMaxWidth()
            // Collapse the row while it is the one being dragged.
            .collapsedWhen(isHost)
            .onGloballyPositioned { onPlaced(drag, side, item, it) }
            .animatePlacement(isHost || isLanding)
            // Invisible while dragged or while it is the landing row.
            .alpha(if (isHost || isLanding) 0f else 1f)
            .contextMenu { packMenu(item, side, visible, view) }
            .clip(shape)
            // No hover highlight while a drag is in progress or on the dragged row.
            .rowHover(drag.payload == null && !isHost)
            // Selected rows get an accent tint.
            .then(if (selected) Modifier.background(accent.copy(alpha = 0.16f)) else Modifier)
            .packGesture(
                drag,
                id = item.id,
                begin = {
                    // Only movable ids are dragged; an immovable row starts no drag.
                    val ids = session.dragIds(side, item.id, visible).filter(movable)
                    if (!movable(item.id) || ids.isEmpty()) null else {
                        // The payload is built only when this row is movable and at least one
                        // dragged id survives the filter. An id with no match in view.everything
                        // adds no folder and makes allFiles false.
                        PackDragPayload(
                            from = side,
                            ids = ids,
                            representative = item,
                            null,
                            sourceFolders = ids
                                .mapNotNull { fid -> view.everything.firstOrNull { it.id == fid }?.folder }
                                .toSet(),
                            allFiles = ids.all { fid -> view.everything.firstOrNull { it.id == fid }?.file != null },
                        )
                    }
                },
                onClick = { click -> onPackClick(session, side, item, visible, view, click) },
                onDrop = { handleDrop(view) },
            ),
    ) {
        PackCard(item, side, visible, view, interactive = true)
    }
}
