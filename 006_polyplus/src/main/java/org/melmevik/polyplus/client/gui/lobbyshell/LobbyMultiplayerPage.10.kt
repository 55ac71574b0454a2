package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.polyplus.client.gui.kitDangerColor

/**
 * The actions for one server row. `entry` is the row the actions act on. `vertical` picks Move up/down
 * over Move left/right. Move up/down surface only for saved servers in custom sort when `canReorder` is
 * set. `folders` adds the folder actions. When `onDelete` is set, Delete joins the saved-server actions,
 * styled as a destructive action.
 *
 * Delete closes over the row it removes, never the selection. Every row is non-destructive except Delete.
 */
fun serverActions(
    lobby: LobbyShell,
    entry: ServerEntry,
    canReorder: Boolean,
    onDelete: ((ServerEntry) -> Unit)?,
    vertical: Boolean = false,
    folders: Boolean = false,
): List<ServerAction> {
    val servers = lobby.servers
    val canMove = canReorder && entry.kind == ServerKind.SAVED &&
        org.melmevik.polyplus.client.featured.ServerFolders.sort() ==
        org.melmevik.polyplus.client.featured.ServerFolders.Sort.CUSTOM
    // Siblings are looked up only when a move can be offered. Otherwise the list stays empty and
    // position is -1.
    val siblings = if (canMove) servers.folderSiblings(entry) else emptyList()
    // A row missing from siblings gives -1, which disables both moves. Move down needs position in
    // 0..<lastIndex, so with 3 siblings only positions 0 and 1 can move down.
    val position = siblings.indexOfFirst { it.data == entry.data }
    // Save and Pin are built up front because the unsaved, featured and sponsored branches share
    // them.
    val save = ServerAction(MenuAction("Save to list", { servers.saveUnsaved(entry) }, "plus"))
    // The pinned state is read once, when the menu is built. The action writes the opposite of
    // that captured value, so a stale menu repeats the same toggle.
    val pinned = servers.isPinned(entry.data)
    // Unpinning stays enabled even when canPin() is false, so a pinned server can always be
    // unpinned.
    val pin = ServerAction(
        MenuAction(
            if (pinned) "Unpin from home" else "Pin to home",
            { servers.setPinned(entry.data, !pinned) },
            icon = if (pinned) "star-filled" else "star",
            enabled = pinned || servers.canPin(),
        ),
    )
    return when (entry.kind) {
        ServerKind.SAVED -> listOfNotNull(
            if (canMove) ServerAction(
                MenuAction(if (vertical) "Move up" else "Move left", {
                    servers.moveInFolder(
                        entry,
                        -1,
                    )
                }, enabled = position > 0),
                rotation = if (vertical) 0f else -90f,
            ) else null,
            if (canMove) ServerAction(
                MenuAction(if (vertical) "Move down" else "Move right", {
                    servers.moveInFolder(
                        entry,
                        1,
                    )
                }, enabled = position in 0..<siblings.lastIndex),
                rotation = if (vertical) 180f else 90f,
            ) else null,
            pin,
            if (folders) ServerAction(
                MenuAction("Move to folder…", {
                    servers.setFolderPrompt(MoveFolderPrompt(entry))
                }, icon = "folder"),
            ) else null,
            if (folders && org.melmevik.polyplus.client.featured.ServerFolders.folderOf(entry.data.ip) != null)
                ServerAction(MenuAction("Remove from folder", { servers.setFolder(entry, "") }, icon = "close"))
            else null,
            ServerAction(
                MenuAction("Edit", { lobby.editServer(entry) }, icon = "assets/polyplus/mainmenu/edit-02.svg"),
            ),
            // Delete is offered only for saved servers, styled as destructive.
            onDelete?.let { delete -> ServerAction(MenuAction("Delete", { delete(entry) }, icon = "trash", danger = true, color = kitDangerColor)) },
        )
        // Unsaved pairs Save with Pin; featured entries add Dismiss when their campaign allows it.
        ServerKind.UNSAVED -> listOf(save, pin)
        ServerKind.FEATURED, ServerKind.SPONSORED -> {
            // The campaign is null when the entry has no featured data or its campaign is not
            // dismissible. Dismiss is then dropped by filterNotNull.
            val campaign = entry.featured?.featured?.takeIf { it.dismissibleInServerList }
            listOf(
                save,
                pin,
                campaign?.let {
                    ServerAction(
                        MenuAction(
                            "Dismiss",
                            { org.melmevik.polyplus.client.featured.FeaturedServers.dismissMultiplayer(it.campaignId) },
                            icon = "close",
                        ),
                    )
                },
            ).filterNotNull()
        }
        // LAN entries get no actions.
        ServerKind.LAN -> emptyList()
    }
}

/**
 * The row menu for a folder: Move up/down (custom sort only), Rename and Delete folder.
 */
fun folderMenuItems(servers: LobbyServers, slot: FolderSlot): List<MenuAction> {
    val custom = org.melmevik.polyplus.client.featured.ServerFolders.sort() ==
        org.melmevik.polyplus.client.featured.ServerFolders.Sort.CUSTOM
    // If the folder is missing from the order, the index is -1 and both moves are disabled. Move
    // down excludes the last index.
    val index = slot.order.indexOf(slot.folder)
    return listOfNotNull(
        if (custom) MenuAction("Move up", {
            servers.moveFolder(slot.folder, -1, slot.order)
        }, enabled = index > 0) else null,
        if (custom) MenuAction("Move down", {
            servers.moveFolder(slot.folder, 1, slot.order)
        }, enabled = index in 0..<slot.order.lastIndex) else null,
        MenuAction("Rename", {
            servers.setFolderPrompt(RenameFolderPrompt(slot.folder))
        }, icon = "assets/polyplus/mainmenu/edit-02.svg"),
        MenuAction("Delete folder", {
            servers.setFolderPrompt(DeleteFolderPrompt(slot.folder))
        }, icon = "trash", danger = true, color = kitDangerColor),
    )
}

/** The row menu for a server: Join, followed by the items of [serverActions]. */
fun serverMenuItems(lobby: LobbyShell, entry: ServerEntry, canReorder: Boolean = false, vertical: Boolean = false, onDelete: ((ServerEntry) -> Unit)? = null, folders: Boolean = false): List<MenuAction> {
    // Join always comes first, ahead of every kind-specific action, including for LAN entries.
    val join = MenuAction("Join", { lobby.join(entry.data) }, icon = "assets/polyplus/mainmenu/log-in-04.svg")
    return listOf(join) + serverActions(lobby, entry, canReorder, onDelete, vertical, folders).map { it.item }
}
