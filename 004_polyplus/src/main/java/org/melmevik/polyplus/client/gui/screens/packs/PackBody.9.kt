/*
 * Draws one folder row on the pack screen and connects it to the shared drag state in `view.drag`.
 * While the row is in composition, it keeps its on-screen rectangle in `drag.rowFrames` under a
 * `folder:`-prefixed key, with a folder drop target. Its gesture handler builds a drag payload
 * from the folder's selectable packs and routes drops to `view.handleDrop()`. Clicks either open
 * the folder menu or open the folder in grid mode.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/**
 * One folder row: dragged as a group of its selectable packs, faded while it is being dragged,
 * highlighted while a drag targets it, and with a context menu.
 */
@Composable
private fun PackFolderRow(folder: PackFolder, side: PackSide, view: PackView) {
    val session = view.session
    val drag = view.drag
    val accent = OneConfigTheme.accent
    // Only packs whose `canSelect` is true are dragged; when none are, `buildPayload` returns
    // null.
    val ids = folder.packs.filter { it.canSelect }.map { it.id }
    // This key identifies the row in `drag.rowFrames` and in `packGesture`, so both must use the
    // same string.
    val rowKey = "folder:${folder.path}"
    val targeted = drag.folderTargeted(folder.path)
    // The row counts as dragged only when the payload carries a folder with this exact path.
    val isDragged = drag.payload?.folder?.path == folder.path

    // When the row leaves composition or `rowKey` changes, its frame is removed, so a stale
    // rectangle does not stay registered as a target.
    DisposableEffect(rowKey) {
        onDispose {
            if (drag.rowFrames.containsKey(rowKey)) {
                drag.rowFrames.remove(rowKey)
            }
        }
    }

    // The same shape is used for `clip` and `border`, so the highlight outline follows the clipped
    // corners.
    val shape = OneConfigTheme.shape(10.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coords ->
                val frame = coords.boundsInRoot()
                // A frame with zero width or zero height removes the entry instead of storing an
                // empty rectangle.
                if (frame.width > 0f && frame.height > 0f) {
                    drag.rowFrames[rowKey] = FrameEntry(PackDragTarget(drag, side, rowKey, TargetKind.Folder), frame)
                } else {
                    drag.rowFrames.remove(rowKey)
                }
            }
            .animatePlacement(false)
            .alpha(if (isDragged) 0.4f else 1f)
            .contextMenu { folderMenu(folder, view) }
            .clip(shape)
            .rowHover(drag.payload == null)
            .then(if (targeted) Modifier.background(accent.copy(alpha = 0.22f)).border(2.dp, accent, shape) else Modifier)
            .packGesture(
                drag = drag,
                rowKey = rowKey,
                buildPayload = { if (ids.isEmpty()) null else PackDragPayload(PackSide.Available, ids, null, folder, setOf(folder.path)) },
                onClick = { click -> if (click.secondary) session.folderMenu = folder else if (session.mode == PackViewMode.Grid) session.open(folder.path) },
                onDrop = { view.handleDrop() },
            ),
        contentAlignment = Alignment.TopStart
    ) {
        FolderCard(folder, view, interactive = true)
    }
}
