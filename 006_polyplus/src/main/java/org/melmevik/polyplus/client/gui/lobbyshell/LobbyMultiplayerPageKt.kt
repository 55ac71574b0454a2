package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.minecraft.client.Minecraft
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.featured.ServerFolders
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.DialogButtons
import org.melmevik.oneconfig.api.ui.v1.components.DialogTitle
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import androidx.compose.foundation.layout.width
import org.melmevik.oneconfig.api.ui.v1.components.MenuEntry
import org.melmevik.oneconfig.api.ui.v1.components.MenuHeading
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.MenuRadioGroup
import androidx.compose.foundation.layout.height
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.serveredit.ServerPreviewCard
import org.melmevik.polyplus.client.gui.serveredit.ServerStatusProbe

/** The full server browser. */
@Composable
private fun ServerBrowser(
    lobby: LobbyShell,
    onBack: () -> Unit,
    onDirect: () -> Unit,
    onDelete: (ServerEntry) -> Unit,
    modifier: Modifier,
) {
    val servers = lobby.servers
    var query by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf(ServerFilter.All) }
    var listView by remember { mutableStateOf(PolyPlusLobbyConfig.serverListView) }
    val hideAddress = Minecraft.getInstance().options.hideServerAddress
    val base = when (filter) {
        // The Recent filter drops featured, LAN and sponsored entries, and only the All list can
        // be organised.
        ServerFilter.All -> servers.featured + servers.saved + servers.lan + servers.sponsored
        ServerFilter.Recent -> servers.recent
    }
    val shown = base.filter { entry ->
        val q = query.trim()
        // Addresses are only matched when the game option to hide server addresses is off, so a
        // search never matches on an address the list keeps hidden.
        q.isEmpty() || entry.data.shownName.contains(q, ignoreCase = true) ||
            (!hideAddress && entry.data.ip.contains(q, ignoreCase = true))
    }
    // Reordering and folders only apply to the full list with no search query.
    val canOrganise = filter == ServerFilter.All && query.isBlank()
    servers.folderRevision // read so folder changes recompose the layout
    val layout = if (canOrganise) servers.layout(shown) else null

    val needle = query.trim()
    val realms = if (filter == ServerFilter.All && LobbyRealms.shown()) LobbyRealms.realms.filter {
        needle.isEmpty() || it.name.contains(needle, ignoreCase = true) || it.owner.contains(needle, ignoreCase = true)
    } else null
    // During a search, Realms is hidden when no realm matches; with an empty query it stays
    // visible even if the realm list is empty.
    val realmsShown = realms != null && (needle.isEmpty() || realms.isNotEmpty())

    // Section the single "Servers" group once Realms or a folder puts it on screen.
    val sectioned = if (realmsShown) true else layout?.slots?.any { it is FolderSlot } == true
    val labelledSlots = layout?.slots
        ?.let { if (sectioned) withGroupHeader(it, "Servers") else it }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(PageGrid.gap), horizontalAlignment = Alignment.Start) {
        PageHeader(
            title = "Servers",
            query = query,
            onQueryChange = { query = it },
            searchPlaceholder = "Search servers",
            onBack = onBack,
            filters = { filterChips { filter = it } },
            actions = { headerActions(lobby, onDirect, listView, { listView = it }) },
        )

        // The null check is repeated because realmsShown, a plain Boolean, does not smart-cast
        // realms to non-null.
        if (realms != null && realmsShown) {
            RealmsSection(lobby, realms, listView, Modifier.fillMaxWidth().padding(bottom = groupGap / 2))
        }

        when {
            // Nothing to show: a no-match message for a search, otherwise a prompt on a panel.
            shown.isEmpty() -> {
                // weight(1f) lets the empty panel fill the column height left below the header.
                val panelModifier = Modifier.fillMaxWidth().weight(1f).panel(16.dp)
                if (query.isNotBlank()) {
                    NoMatchState(
                        "servers",
                        filter.takeIf { it != ServerFilter.All }?.label?.lowercase(),
                        query,
                        panelModifier,
                    )
                } else if (filter == ServerFilter.Recent) {
                    EmptyState("No recent servers", panelModifier, "Servers you join show up here.")
                } else {
                    EmptyState(
                        "No saved servers", panelModifier, "Add a server, or use direct connect.",
                        actions = { savedEmptyActions(lobby) },
                    )
                }
            }
            // The search filters a flat list, so there is nothing to drag there.
            labelledSlots != null && ServerFolders.sort() == ServerFolders.Sort.CUSTOM -> {
                // labelledSlots is non-null only when canOrganise holds, so dragging never runs on
                // a filtered or Recent list.
                DraggableServerSlots(
                    servers = servers, slots = labelledSlots, columns = !listView,
                    minWidth = SERVER_CARD_MIN_WIDTH, gap = if (listView) SERVER_ROW_GAP else PageGrid.gap,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                ) { slot, tilt, boost ->
                    draggableSlot(lobby, canOrganise, onDelete, listView, slot, tilt, boost)
                }
            }
            // Grouped views are always headed, and the flat grid takes "Servers" once a Realms
            // section above it needs the heading to read as its own.
            layout != null && labelledSlots != null && (layout.grouped || sectioned) -> {
                if (listView) {
                    GroupedServerList(lobby, labelledSlots, canOrganise, onDelete, Modifier.fillMaxWidth().weight(1f))
                } else {
                    GroupedServerGrid(lobby, labelledSlots, canOrganise, onDelete, Modifier.fillMaxWidth().weight(1f))
                }
            }
            else -> {
                if (realmsShown) {
                    // A flat list needs its own heading only beside Realms; folder sectioning was
                    // already taken by the grouped branch.
                    GroupHeader(GroupSlot("Servers", shown.size))
                }
                if (listView) {
                    ServerList(lobby, shown, reorder = canOrganise, onDelete = onDelete, modifier = Modifier.fillMaxWidth().weight(1f))
                } else {
                    ServerGrid(lobby, shown, reorder = canOrganise, onDelete = onDelete, modifier = Modifier.fillMaxWidth().weight(1f))
                }
            }
        }
    }
}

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

@file:JvmName("LobbyMultiplayerPageKt")

// Content of the folder name dialog: focuses the name field when opened and only offers the
// suggestions slot when there are suggestions to show.
@Composable
private fun ColumnScope.folderNameDialogContent(
    title: String,
    suggestions: List<String>,
    focus: FocusRequester,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    name: MutableState<String>,
    confirmLabel: String,
) {
    // Keyed on Unit, so focus is requested once when the dialog first composes, not again on
    // recompositions while typing.
    LaunchedEffect(Unit) { focus.requestFocus() }
    DialogTitle(title)
    TextField(
        value = name.value,
        modifier = Modifier.fillMaxWidth(),
        size = ControlSize.Large,
        fontSize = 14.sp,
        trailing = if (suggestions.isEmpty()) null else { { suggestionsRow(suggestions, name) } },
        onValueChange = { name.value = it },
        placeholder = "Folder name",
        icon = "folder",
        maxLength = 32,
        focusRequester = focus,
        onSubmit = remember(onConfirm, onDismiss) { { folderNameSubmit(onConfirm, onDismiss, name) } },
    )
    DialogButtons {
        dialogButtons(onDismiss, confirmLabel, onConfirm, name)
    }
}

// Button shown in the friends panel that turns on consent.
@Composable
private fun friendsPanelConsentButton(consenting: MutableState<Boolean>) {
    // With no keys, this lambda is built once and keeps writing to the state passed on first
    // composition.
    TextButton("Turn on", onClick = remember { { consenting.value = true } }, style = ControlStyle.Primary, size = ControlSize.Large)
}

/** Page header row of the server browser: the add button followed by the server actions. */
@Composable
private fun RowScope.serverBrowserHeader(
    lobby: LobbyShell,
    onDirect: () -> Unit,
    filter: MutableState<ServerFilter>,
    listView: MutableState<Boolean>,
) {
    // Remembering the bound reference keyed on lobby gives TextButton the same callback on each
    // recomposition, and a fresh one when the lobby changes.
    TextButton(
        "Add server", "plus", remember(lobby) { lobby::openServerDialog },
        style = ControlStyle.Primary, size = ControlSize.Large,
    )
    // The first flag is true only under the All filter. The mod buttons are built once per lobby
    // instance, not on every recomposition. The view toggle callback is remembered so its identity
    // stays stable.
    ServerActions(
        lobby,
        filter.value == ServerFilter.All,
        listView.value,
        onDirect,
        remember(lobby) { lobby.serverListModButtons() },
        remember { { it: Boolean -> listView.value = it } },
    )
}

/** Action shown when there is nothing to list: only the add button. */
@Composable
private fun AddButton(lobby: LobbyShell) {
    val onAdd = remember(lobby) { lobby::openServerDialog }
    TextButton("Add server", "plus", onAdd, style = ControlStyle.Primary, size = ControlSize.Large)
}

/** Renders one saved server as a row in list view, otherwise as a card. */
@Composable
private fun serverBrowserSlot(
    lobby: LobbyShell,
    canReorder: Boolean,
    onDelete: (ServerEntry) -> Unit,
    listView: MutableState<Boolean>,
    slot: EntrySlot,
    placed: Modifier,
    handle: Modifier,
) {
    // Reading the state here makes toggling the view recompose each slot.
    if (listView.value) {
        ServerRow(lobby, slot.entry, canReorder, onDelete, placed, handle)
    } else {
        ServerCard(lobby, slot.entry, canReorder, onDelete, placed, handle)
    }
}

/** Popup content of the sort button: a heading and a radio group over all sort modes. */
@Composable
private fun sortMenuContent(sort: ServerFolders.Sort, servers: LobbyServers, close: () -> Unit) {
    LobbyUserTheme {
        // The entry list is rebuilt on each recomposition. The label function and the sort
        // callback are remembered, with the callback keyed on servers.
        val entries = listOf<MenuEntry>(
            MenuHeading("Sort saved servers"),
            MenuRadioGroup(
                ServerFolders.Sort.entries,
                sort,
                remember { ServerFolders.Sort::displayName },
                remember(servers) { servers::applySort },
            ),
        )
        MenuList(entries, close, Modifier.width(220.dp), MenuItemSize.Regular)
    }
}

// Height of the server preview card in the direct connect dialog.
private val DirectPreviewHeight = 200.dp

/**
 * The caller owns address and invalid, and the submit action and buttons share them.
 */
@Composable
private fun ColumnScope.directConnectDialogContent(
    focus: FocusRequester,
    lobby: LobbyShell,
    onDismiss: () -> Unit,
    target: String,
    valid: Boolean,
    probe: ServerStatusProbe,
    address: MutableState<String>,
    invalid: MutableState<Boolean>,
) {
    // Keyed on Unit, so focus is requested once when the dialog first appears, not on every
    // recomposition; the effect runs after composition, when the field below already holds this
    // requester.
    LaunchedEffect(Unit) { focus.requestFocus() }
    DialogTitle("Direct connect")
    // Any edit clears the invalid flag, so the error stays hidden until the next failed submit.
    TextField(
        value = address.value,
        onValueChange = {
            address.value = it
            invalid.value = false
        },
        modifier = Modifier.fillMaxWidth(),
        placeholder = "Server address",
        isError = invalid.value,
        size = ControlSize.Large,
        icon = "assets/polyplus/mainmenu/globe-01.svg",
        maxLength = 255,
        fontSize = 14.sp,
        focusRequester = focus,
        onSubmit = directConnectSubmitAction(lobby, onDismiss, address, invalid),
    )
    if (invalid.value) {
        Text(
            text = "Invalid address",
            color = socialDangerText,
            style = OneConfigTheme.current.typography.small,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
    // Show the placeholder text until an address has been typed.
    ServerPreviewCard(
        target.ifEmpty { "Server address" },
        valid,
        probe,
        Modifier.fillMaxWidth().height(DirectPreviewHeight),
    )
    // Gets the same address and invalid state as onSubmit, so Enter and the buttons act alike.
    DialogButtons { directConnectButtons(onDismiss, lobby, address, invalid, this) }
}
