package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import org.melmevik.oneconfig.api.ui.v1.components.AnchoredPopupButton
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.network.http.responses.Friend

/**
 * Confirm deleting one saved server.
 */
@Composable
private fun DeleteServerDialog(entry: ServerEntry, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    ConfirmDialog(
        title = "Delete ${entry.data.shownName}?",
        bodyText = "It will be removed from your server list.",
        confirmLabel = "Delete",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        dismissLabel = "Cancel",
        destructive = true,
        confirmIcon = "trash",
        contentHasTrailing = true,
    )
}

private fun folderNameDialogLambda1(name: MutableState<String>): String =
    name.value

private fun folderNameDialogLambda2(name: MutableState<String>, it: String) {
    name.value = it
}

// Hands the trimmed name on and closes the dialog; a blank name does nothing.
internal fun folderNameDialogConfirm(
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    name: MutableState<String>
) {
    // A blank or whitespace-only name returns before either callback runs, so nothing is saved and
    // the dialog stays open.
    if (folderNameDialogLambda1(name).isBlank()) return
    // The name is trimmed before it is handed on, and onConfirm runs before onDismiss closes the
    // dialog.
    onConfirm(folderNameDialogLambda1(name).trim())
    onDismiss()
}

private fun rememberOnlineFriendsLambda0(friends: State<List<Friend>>): List<Friend> =
    friends.value

private fun rememberOnlineFriendsLambda1(names: State<Map<String, String>>): Map<String, String> =
    names.value

private fun friendsPanelLambda1(consenting: MutableState<Boolean>): Boolean =
    consenting.value

private fun friendsPanelLambda2(consenting: MutableState<Boolean>, it: Boolean) {
    consenting.value = it
}

private fun serverBrowserLambda1(query: MutableState<String>): String =
    query.value

private fun serverBrowserLambda2(query: MutableState<String>, it: String) {
    query.value = it
}

private fun serverBrowserLambda4(filter: MutableState<ServerFilter>): ServerFilter =
    filter.value

private fun serverBrowserLambda5(filter: MutableState<ServerFilter>, it: ServerFilter) {
    filter.value = it
}

private fun serverBrowserLambda7(listView: MutableState<Boolean>): Boolean =
    listView.value

private fun serverBrowserLambda8(listView: MutableState<Boolean>, it: Boolean) {
    listView.value = it
}

private fun directConnectDialogLambda1(address: MutableState<String>): String =
    address.value

private fun directConnectDialogLambda2(address: MutableState<String>, it: String) {
    address.value = it
}

private fun directConnectDialogLambda4(invalid: MutableState<Boolean>): Boolean =
    invalid.value

private fun directConnectDialogLambda5(invalid: MutableState<Boolean>, it: Boolean) {
    invalid.value = it
}

internal fun directConnectDialogConnect(
    lobby: LobbyShell,
    onDismiss: () -> Unit,
    address: MutableState<String>,
    invalid: MutableState<Boolean>
) {
    // A false result from directConnect keeps the dialog open and sets invalid; nothing here
    // clears invalid again.
    if (lobby.directConnect(directConnectDialogLambda1(address))) onDismiss()
    else directConnectDialogLambda5(invalid, true)
}

private fun multiplayerPageLambda3_0(lobby: LobbyShell, it: ServerEntry) {
    lobby.setDeleting(it)
}

private fun folderPromptDialogLambda1_0(servers: LobbyServers, prompt: FolderPrompt, it: String) {
    // This callback must only be used with a MoveFolderPrompt, or the cast throws
    // ClassCastException.
    servers.setFolder((prompt as MoveFolderPrompt).entry, it)
}

private fun folderPromptDialogLambda2_0(servers: LobbyServers, prompt: FolderPrompt, it: String) {
    // This callback must only be used with a RenameFolderPrompt, or the cast throws
    // ClassCastException.
    servers.renameFolder((prompt as RenameFolderPrompt).folder, it)
}

private fun folderNameDialogLambda4_1_0_0(focusProperties: FocusProperties) {
    focusProperties.canFocus = false
}

private fun folderNameDialogLambda4_1_1_0_0_0(
    folder: String,
    name: MutableState<String>
) {
    folderNameDialogLambda2(name, folder)
}

@Composable
private fun folderNameDialogLambda4_1_1(
    suggestions: List<String>,
    name: MutableState<String>,
    closeMenu: () -> Unit
) {
    val actions = suggestions.map { folder ->
        MenuAction(
            folder,
            remember(folder) { {
                // Picking a suggestion replaces the whole typed name with that folder.
                folderNameDialogLambda4_1_1_0_0_0(folder, name)
            } },
            active = folder.equals(folderNameDialogLambda1(name).trim(), ignoreCase = true),
        )
    }
    MenuList(actions, closeMenu)
}

@Composable
private fun folderNameDialogLambda4_1(
    suggestions: List<String>,
    name: MutableState<String>
) {
    AnchoredPopupButton(
        iconKey = "down",
        contentDescription = "Pick a folder",
        modifier = Modifier.focusProperties(remember<FocusProperties.() -> Unit> {
            { folderNameDialogLambda4_1_0_0(this) }
        }),
        placement = Placement.BelowEnd,
    ) { closeMenu -> folderNameDialogLambda4_1_1(suggestions, name, closeMenu) }
}

private fun folderNameDialogLambda4_2_0(name: MutableState<String>, it: String) {
    folderNameDialogLambda2(name, it)
}

@Composable
private fun RowScope.folderNameDialogLambda4_4(
    onDismiss: () -> Unit,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    name: MutableState<String>
) {
    TextButton("Cancel", onDismiss, size = ControlSize.Large)

    // Confirm is only enabled once the name has something in it.
    TextButton(confirmLabel, remember(onConfirm, onDismiss) { {
        folderNameDialogConfirm(onConfirm, onDismiss, name)
    } }, style = ControlStyle.Primary, enabled = folderNameDialogLambda1(name).isNotBlank(), size = ControlSize.Large)
}
