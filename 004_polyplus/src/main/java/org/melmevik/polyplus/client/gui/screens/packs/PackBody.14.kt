package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.LayoutCoordinates

private fun packQuery(query: State<String>): String = query.value

private fun setPackQuery(query: MutableState<String>, value: String) {
    query.value = value
}

private fun packOrigin(origin: State<Offset>): Offset = origin.value

private fun setPackOrigin(origin: MutableState<Offset>, value: Offset) {
    origin.value = value
}

private fun packActionsOpen(open: State<Boolean>): Boolean = open.value

private fun setPackActionsOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun rowHoverHovered(hovered: State<Boolean>): Boolean = hovered.value

private fun rowHoverFill(fill: State<Color>): Color = fill.value

private fun rowHoverEdge(edge: State<Color>): Color = edge.value

private fun folderCardOpen(open: State<Boolean>): Boolean = open.value

private fun setFolderCardOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun packIconBitmap(icon: State<ImageBitmap?>): ImageBitmap? = icon.value

private fun folderIconBitmap(icon: State<ImageBitmap?>): ImageBitmap? = icon.value

private fun packGhostSynced(synced: State<Boolean>): Boolean = synced.value

private fun setPackGhostSynced(synced: MutableState<Boolean>, value: Boolean) {
    synced.value = value
}

private fun packDialogsReplacing(replacing: State<String?>): String? = replacing.value

private fun setPackDialogsReplacing(replacing: MutableState<String?>, value: String?) {
    replacing.value = value
}

/** Resumes the session when the body enters composition; nothing is undone on dispose. */
private fun DisposableEffectScope.packBodyDispose(session: PackSession): DisposableEffectResult {
    session.resume()
    return onDispose {}
}

private fun packBodyOriginPlaced(origin: MutableState<Offset>, coords: LayoutCoordinates) {
    // Records the body's top-left corner in root coordinates, where Offset.Zero is the node's own
    // origin.
    origin.value = coords.localToRoot(Offset.Zero)
}

private fun packBodyQueryChanged(query: MutableState<String>, text: String) {
    query.value = text
}

private fun packColumnPlaced(
    drag: PackDragState,
    side: PackSide,
    scroll: ScrollState,
    coords: LayoutCoordinates,
) {
    drag.column(side, coords, scroll)
}

/** The rows of one pack column, with a drop gap before the hovered item and optionally at the end. */
@Composable
private fun PackColumnLines(
    lines: List<PackLine>,
    showGapAtEnd: Boolean,
    drag: PackDragState,
    side: PackSide,
    view: PackView,
    visible: List<String>,
    movableIds: Set<String>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(RowSpacing),
    ) {
        // Both drop gaps share the fixed key "gap", so Compose can treat the gap before an item
        // and the one at the end as the same group when it moves.
        lines.forEach { line ->
            if (line is PackLine.Item && drag.gapBefore(side, line.item.id)) key("gap") { DropGap(drag) }
            // Keyed by the line so each row keeps its state when the list reorders.
            key(line.key) {
                when (line) {
                    is PackLine.Folder -> PackFolderRow(line.folder, side, view)
                    is PackLine.Item -> {
                        val movable =
                            remember(movableIds) { { id: String -> id in movableIds } }
                        PackRow(line.item, side, visible, movable, view)
                    }
                }
            }
        }
        if (showGapAtEnd) key("gap") { DropGap(drag) }
    }
}

private fun DisposableEffectScope.breadcrumbDispose(view: PackView, key: String): DisposableEffectResult =
    onDispose { view.drag.forgetFolder(key) }

/** Every crumb but the last is a folder drop target; the last one is unregistered. */
private fun breadcrumbPlaced(
    last: Boolean,
    view: PackView,
    key: String,
    crumb: String,
    coords: LayoutCoordinates,
) {
    if (!last) view.drag.folderSpot(key, crumb, coords)
    else view.drag.forgetFolder(key)
}

private fun GraphicsLayerScope.dropGapAlpha(shown: Animatable<Float, *>) {
    // The animated value is read inside the layer block, so the fade redraws the layer without
    // recomposing the gap.
    alpha = shown.value
}

private fun DisposableEffectScope.packRowDispose(
    drag: PackDragState,
    side: PackSide,
    item: PackItem,
): DisposableEffectResult =
    onDispose { drag.forgetRow(side, item.id) }

/** Registers the row's bounds; it counts as fixed only when it is both selected and fixed. */
private fun packRowPlaced(
    drag: PackDragState,
    side: PackSide,
    item: PackItem,
    coords: LayoutCoordinates,
) {
    drag.row(side, item.id, item.selected && item.fixed, coords)
}
