package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

private val PackIconSize = 36.dp
private val PackRowHeight = 52.dp
private val RowSpacing = 2.dp

private const val PACK_TICK_MILLIS = 50L

/**
 * How often the drag is polled for an edge scroll while a pack is held near a column's edge.
 */
private const val EDGE_SCROLL_MILLIS = 16L

/**
 * How much the ghost row grows when it is lifted, scaled by the lift.
 */
private const val LIFT_SCALE = 0.03f

private const val OUTSIDE_REASON = "This pack isn't in the main pack folder."

/**
 * The body of the pack editor: the toolbar, the two pack columns, the drag ghost and the dialogs.
 *
 * @param session the session to render.
 * @param trailing content placed in a row below the columns, given whether any packs are selected.
 */
@Composable
fun PackBody(
    session: PackSession,
    modifier: Modifier = Modifier,
    trailing: @Composable (RowScope.(selected: Boolean) -> Unit)? = null,
) {
    // Ticks the session about twenty times a second while this body is shown. The loop restarts
    // when the session changes and stops when the body leaves composition.
    LaunchedEffect(session) {
        while (true) {
            delay(PACK_TICK_MILLIS)
            session.tick()
        }
    }
    // Flushes any pending write when the body leaves composition or the session is swapped, so the
    // last change is not lost.
    DisposableEffect(session) {
        onDispose {
            session.flushWrite()
        }
    }
    // Keyed on the session, so a new session starts with no drag in progress.
    val drag = remember(session) { PackDragState() }
    drag.folderDrops = session.foldersEnabled
    val density = LocalDensity.current
    // Converted to pixels on every recomposition, so density changes reach the drag; at density 2
    // the 2.dp spacing is 4 px.
    drag.spacing = with(density) { RowSpacing.toPx() }
    LaunchedEffect(drag) {
        while (true) {
            delay(EDGE_SCROLL_MILLIS)
            // A null result means nothing is held near an edge, so the tick is skipped; otherwise
            // the pair names what to scroll and by how much.
            val advance = drag.edgeScroll() ?: continue
            advance.first.scrollBy(advance.second)
        }
    }
    val focus = remember { FocusRequester() }
    var query by remember(session) { mutableStateOf("") }
    // Keyed on the revision, so the lists are rebuilt only when the session reports a change.
    val selected = remember(session, session.revision) { session.selected() }
    val available = remember(session, session.revision, session.sort) { session.available() }
    // Both sides together, which the filter counts and the folder listings are taken from.
    val everything = remember(selected, available) { selected + available }
    val filtering = query.isNotBlank() || session.filter != PackFilter.All
    // A filter is a flat search, so folders are only browsed while nothing filters.
    val browsing = session.foldersEnabled && !session.flat && !filtering
    // If the remembered folder no longer exists, or nothing is being browsed, the column falls
    // back to the empty path, the same one the selected column uses.
    val folder = if (browsing && session.folders.exists(session.folder)) session.folder else ""
    // Counts ignore the query and cover both columns, so each filter shows its full total while
    // the user types.
    val counts = remember(everything) {
        PackFilter.entries.associateWith { filter -> everything.count { filter.accepts(it) } }
    }
    // The available column lists the current folder's subfolders and packs while browsing, and a
    // flat filtered list otherwise.
    val availableLines: List<PackLine> = remember(available, everything, query, session.filter, browsing, folder) {
        if (!browsing) {
            available.filter { session.filter.accepts(it) && it.matches(query) }.map(PackLine::Item)
        } else {
            buildList {
                // Subfolders are found from both sides, so a folder whose packs are all selected
                // is still listed; its direct packs come only from the available side.
                session.folders.children(everything, folder).forEach { add(PackLine.Folder(it)) }
                session.folders.directPacks(available, folder).forEach { add(PackLine.Item(it)) }
            }
        }
    }
    // The selected column never holds folders.
    val selectedLines: List<PackLine> = remember(selected, query, session.filter) {
        selected.filter { session.filter.accepts(it) && it.matches(query) }.map(PackLine::Item)
    }
    val view = PackView(session, drag, focus, everything, browsing, !browsing || session.foldersEnabled)
    // The box's position in the root, used to turn the ghost's root coordinates into local ones.
    var origin by remember { mutableStateOf(Offset.Zero) }
    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { origin = it.positionInRoot() },
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PackToolbar(session, query, { query = it }, counts)
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .focusable()
                    // Enter toggles the picked packs, Delete asks to delete them.
                    .onKeyEvent { event ->
                        if (
                            event.type != KeyEventType.KeyDown || session.dialog != null || session.picked.isEmpty()
                        ) {
                            return@onKeyEvent false
                        }
                        when (event.key) {
                            Key.Enter, Key.NumPadEnter -> {
                                // Takes a list of the picked packs before toggling them.
                                session.toggle(session.picked.toList())

                                true
                            }
                            Key.Delete -> {
                                session.askDelete(session.pickedItems())

                                true
                            }
                            else -> false
                        }
                    },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PackColumn(
                    side = PackSide.Available,
                    path = folder,
                    lines = availableLines,
                    empty = when {
                        // A filter is checked first, so an empty folder under a filter still reads
                        // as no match.
                        filtering -> "No packs match."
                        folder.isNotEmpty() -> "This folder is empty. Drag packs here to move them in."
                        else -> "Every pack is in use."
                    },
                    view = view,
                    modifier = Modifier.weight(1f),
                )
                PackColumn(
                    side = PackSide.Selected,
                    path = "",
                    lines = selectedLines,
                    empty = if (filtering) "No packs match." else "No packs selected. Drag packs here to turn them on.",
                    view = view,
                    modifier = Modifier.weight(1f),
                )
            }
            if (trailing != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Spacer(Modifier.weight(1f))
                    // Given whether the unfiltered selected list has packs, not whether any are
                    // visible.
                    trailing(selected.isNotEmpty())
                }
            }
        }
        PackGhost(view, origin)
    }
    PackDialogs(session)
}

@Composable
private fun PackGhost(view: PackView, origin: Offset) {
    val drag = view.drag
    // The lift springs between 0 and 1; it is null while no drag is active.
    val lift = if (drag.active) PackVisuals.animateFloatAsState(if (drag.lifted) 1f else 0f) else null
    // What to draw is a function of the drag rather than of the spring, so the item and the count
    // are remembered against it and only the part that moves is read each frame.
    val ghost = remember(drag.active, drag.gesture?.packs?.size) {
        if (!drag.active) {
            null
        } else {
            Ghost(
                item = view.ghostItem(),
                label = packCountLabel(view.session.noun, drag.gesture?.packs?.size ?: 1),
            )
        }
    }
    if (drag.active && ghost != null && lift != null) {
        // Holds the ghost's measured extent, which the pivot below divides by.
        val cursor = remember { mutableStateOf(Offset.Zero) }
        val width = packSlotWidth(view)
        Box(
            modifier = Modifier
                .offset {
                    val pointer = drag.cursor + drag.grab
                    // With one column the ghost is pinned to the left edge and spans the full
                    // width.
                    val left = if (view.singleColumn) 0f else pointer.x

                    IntOffset(
                        (left - origin.x).roundToInt(),
                        (pointer.y + packLiftOffset() * lift.value - origin.y).roundToInt(),
                    )
                }
                .then(if (view.singleColumn) Modifier.fillMaxWidth() else Modifier.width(width.dp))
                .height(PackRowHeight)
                .onGloballyPositioned { cursor.packGhostMeasured(it) }
                .graphicsLayer {
                    // With PackLift at 1, a full lift scales the row to 1.03.
                    val scale = 1f + PackLift * LIFT_SCALE * lift.value
                    scaleX = scale
                    scaleY = scale
                    // The row grows around the grabbed point: a grab at 40 px on a 200 px row
                    // gives a pivot of 0.2. The floor of 1 avoids dividing by zero before the
                    // first measurement.
                    transformOrigin = TransformOrigin(
                        pivotFractionX = drag.grab.x / cursor.value.x.coerceAtLeast(1f),
                        pivotFractionY = drag.grab.y / cursor.value.y.coerceAtLeast(1f),
                    )
                    // The shadow deepens with the lift and is gone when the row rests.
                    shadowElevation = PackLift * 18.dp.toPx() * lift.value
                    shape = PackShape
                    // Shadow casting and the clip are different layers, so without this the lift
                    // shadow is cut off in a hard rectangle just below the panel.
                    clip = false
                }
                .clip(PackShape)
                .background(PackSurface)
                .border(1.dp, AccentColor, PackShape),
            contentAlignment = Alignment.CenterStart,
        ) {
            PackGhostRow(
                item = ghost.item,
                label = ghost.label,
                selected = view.draggedSelected,
                interactive = false,
            )
        }
    }
}

/**
 * What the ghost draws, built once per gesture.
 *
 * @param item a stand-in for what is dragged, since a folder needs an icon too.
 * @param label the count line the ghost shows while more than one pack is moving.
 */
private class Ghost(val item: PackItem, val label: String)

/**
 * The prompts a session raises instead of acting on its own.
 */
@Composable
private fun PackDialogs(session: PackSession) {
    when (val dialog = session.dialog) {
        null -> Unit
        is PackDialog.Delete -> {
            val count = dialog.packs.size
            val noun = session.noun
            val title = if (count == 1) "Delete this $noun?" else "Delete $count $noun?"
            val subject = when {
                // Packs outside Poly+ get a separate warning, with the wording chosen by count.
                dialog.crossesPrefix && count == 1 -> "This $noun is outside Poly+ and will be permanently deleted from disk."
                dialog.crossesPrefix -> "These $noun are outside Poly+ and will be permanently deleted from disk."
                count == 1 -> "This $noun will be permanently deleted from disk."
                else -> "These $noun will be permanently deleted from disk."
            }
            ConfirmDialog.DeleteConfirmation(
                title = title,
                message = "$subject This cannot be undone.",
                confirm = "Delete",
                onConfirm = session::delete,
                onDismiss = session::dismissDialog,
            )
        }
        is PackDialog.DeleteFailed -> {
            InfoDialog(
                title = "Couldn't delete the ${session.noun}",
                message = "Something was locking ${dialog.stuck}. It was left in place.",
                onDismiss = session::dismissDialog,
            )
        }
    }
}
