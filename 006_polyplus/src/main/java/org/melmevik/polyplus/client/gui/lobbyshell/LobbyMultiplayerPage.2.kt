package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Button
import org.melmevik.oneconfig.api.ui.v1.components.ButtonType
import org.melmevik.oneconfig.api.ui.v1.components.ComponentSize
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.polyplus.client.featured.ServerFolders

@Composable
private fun FolderPromptDialog(servers: LobbyServers) {
    // Remembered per `servers` so the same lambda is reused across recompositions and can serve as
    // a stable `remember` key in the delete branch.
    val close = remember(servers) { { servers.folderPrompt = null } }

    // Clearing `folderPrompt` to null removes whichever dialog is shown on the next recomposition.
    when (val prompt = servers.folderPrompt) {
        null -> {}
        is MoveFolderPrompt -> {
            // A server with no folder starts with an empty field, which keeps the primary button
            // disabled until a name is typed.
            val current = ServerFolders.folderOf(prompt.entry.data.ip).orEmpty()
            val known = ServerFolders.names()
            FolderNameDialog(
                title = "Move to folder",
                initial = current,
                confirmLabel = "Move",
                onDismiss = close,
                suggestions = known,
                onConfirm = remember(servers, prompt) {
                    { name: String ->
                        servers.moveToFolder(prompt.entry, name)
                        servers.folderPrompt = null
                    }
                },
            )
        }
        is RenameFolderPrompt -> FolderNameDialog(
            title = "Rename folder",
            initial = prompt.folder,
            confirmLabel = "Rename",
            onDismiss = close,
            onConfirm = remember(servers, prompt) {
                { name: String ->
                    servers.renameFolder(prompt.folder, name)
                    servers.folderPrompt = null
                }
            },
        )
        is DeleteFolderPrompt -> {
            val name = prompt.folder
            ConfirmDialog(
                title = "Delete $name?",
                body = "The servers in it stay in your list.",
                confirmText = "Delete folder",
                onConfirm = remember(servers, prompt, close) {
                    {
                        servers.deleteFolder(prompt.folder)
                        close()
                    }
                },
                onDismiss = close,
                cancelText = "Cancel",
                danger = true,
                icon = "trash",
                dismissOnOutsideClick = true,
            )
        }
    }
}

/**
 * Prompts for a single folder name; `suggestions` are offered as chips that fill in the field.
 */
@Composable
private fun FolderNameDialog(
    title: String,
    initial: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    suggestions: List<String> = emptyList(),
    onConfirm: (String) -> Unit,
) {
    // Seeded from `initial` only on first composition; a later change to `initial` while the
    // dialog stays composed does not reset the field.
    var name by remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    ModalDialog(onDismiss = onDismiss, width = 400.dp, dismissOnOutsideClick = true) {
        DialogContent(
            title = title,
            primaryLabel = confirmLabel,
            onPrimary = { onConfirm(name) },
            primaryEnabled = name.isNotBlank(),
            onCancel = onDismiss,
        ) {
            FieldStack {
                // Keyed on Unit, so focus is requested once when the dialog opens. Effects run
                // after composition is applied, so the requester is already attached to the field
                // below.
                LaunchedEffect(Unit) { focus.requestFocus() }
                FieldText(
                    value = name,
                    onValueChange = { name = it },
                    placeholder = "Folder name",
                    focusRequester = focus,
                    onEnter = { onConfirm(name) },
                )
                // Rename passes no suggestions, so this row is left out there.
                if (suggestions.isNotEmpty()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                    ) {
                        // A chip replaces the whole field text rather than appending to it.
                        for (existing in suggestions) {
                            Button(
                                onClick = { name = existing },
                                type = ButtonType.Ghost,
                                size = ComponentSize.S,
                            ) { Text(existing) }
                        }
                    }
                }
            }
        }
    }
}
