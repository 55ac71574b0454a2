package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.MenuEntry
import org.melmevik.oneconfig.api.ui.v1.components.MenuHeading
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.MenuRadioGroup
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.featured.ServerFolders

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
