package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.lobby.LobbySceneEntry

/**
 * One capture entry in the scene list, with its rename and delete dialogs.
 */
@Composable
private fun CaptureRow(
    entry: LobbySceneEntry,
    following: Boolean,
    pinned: String?,
    locked: String? = null,
) {
    // Each row keeps its own dialog flags. They survive recomposition but reset when the row
    // leaves composition.
    var confirmingDelete by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    // A locked reason replaces the detail text and disables the row. While following, no row shows
    // as selected and none can be clicked.
    SceneRow(
        title = entry.label,
        detail = locked ?: describe(entry),
        selected = !following && pinned == entry.id,
        enabled = locked == null && !following,
        onClick = remember(entry) { { pick(entry.id) } },
        trailing = {
            // Stop button press from forwarding through to parent
            val stopProp = remember { BasicTooltipProps(stopPropagation = true) }
            // Rename button
            IconButton(onClick = { renaming = true }, tooltip = { Tooltip(text = "Rename scene") }) {
                Icon(modifier = Modifier.size(13f), `object` = themedIcon("edit"), tint = Preset.lightblack)
            }
            // Delete button
            IconButton(
                onClick = { confirmingDelete = true },
                tooltip = { Tooltip(text = "Delete scene") },
                props = stopProp,
            ) {
                Icon(modifier = Modifier.size(13f), `object` = themedIcon("trash"))
            }
        },
    )
    if (renaming) {
        RenameSceneDialog(
            entry = entry,
            onDismiss = remember { { renaming = false } },
        )
    }
    if (confirmingDelete) {
        // The confirm callback is keyed on entry, so it always deletes the id this row currently
        // shows. It clears the flag before deleting.
        ConfirmDialog(
            title = "Delete ${entry.label}?",
            message = "This capture will be deleted from your computer.",
            confirmText = "Delete",
            cancelText = "Cancel",
            icon = themedIcon("trash"),
            isDanger = true,
            syntheticElement = true,
            onConfirm = remember(entry) { { confirmingDelete = false; delete(entry.id) } },
            onCancel = remember { { confirmingDelete = false } },
        )
    }
}
