/*
 * Shows a text prompt prefilled with a capture's current label; confirming passes the typed text
 * to LobbySceneStore.rename and then closes through onDismiss, while cancelling only calls
 * onDismiss.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.DialogButtonLayout
import org.melmevik.oneconfig.api.ui.v1.components.TextPromptDialog
import org.melmevik.polyplus.client.lobby.LobbySceneEntry
import org.melmevik.polyplus.client.lobby.LobbySceneStore

/** Dialog for renaming a capture. */
@Composable
fun RenameSceneDialog(entry: LobbySceneEntry, onDismiss: () -> Unit) {
    // The validator returns an error message for blank or whitespace-only input and null
    // otherwise, and input is capped at 32 characters; onDismiss runs after rename on confirm, so
    // the caller's close handling runs on both paths.
    TextPromptDialog(
        title = "Rename capture",
        initialValue = entry.label,
        onConfirm = { given ->
            LobbySceneStore.rename(entry, given)
            onDismiss()
        },
        onDismiss = onDismiss,
        validator = { value -> if (value.isBlank()) "Enter a name." else null },
        description = "Pick a name for this scene.",
        placeholder = entry.label,
        maxLength = 32,
        width = 400.dp,
        buttonLayout = DialogButtonLayout.Fill,
        confirmIcon = "tick",
        dismissIcon = "assets/polyplus/mainmenu/x-close.svg",
    )
}
