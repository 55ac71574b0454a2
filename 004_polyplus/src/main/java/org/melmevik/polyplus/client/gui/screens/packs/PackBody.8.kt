package org.melmevik.polyplus.client.gui.screens.packs

import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuEntry
import org.melmevik.oneconfig.api.ui.v1.components.MenuSeparator

/** A "file/" pack with no file in the pack folder that is neither required nor from a server. */
val PackItem.external: Boolean
    get() = file == null && !required && !server && id.startsWith("file/")

/** Everything you can do with a pack, or with the whole set you just selected. */
private fun packMenu(item: PackItem, side: PackSide, visible: List<String>, view: PackView): List<MenuEntry> {
    val session = view.session
    // Right-clicking a pack that is part of the current selection acts on the whole dragged set.
    // Right-clicking any other pack acts on that pack alone.
    val picked = if (item.id in session.picked) session.dragIds(side, item.id, visible) else listOf(item.id)
    // Ids missing from view.everything are dropped. If none remain, the clicked item is used, so
    // group is never empty.
    val group = picked.mapNotNull { id -> view.everything.find { it.id == id } }.ifEmpty { listOf(item) }
    val many = group.size > 1

    val menu = mutableListOf<MenuEntry>()

    // The clicked item's state picks the branch for the whole group. The entry is enabled if any
    // member qualifies.
    if (item.selected) {
        menu += MenuAction(
            label = if (many) "Turn off ${group.size} packs" else "Turn off",
            icon = "minus",
            onTrigger = { session.unselect(group.map(PackItem::id)) },
            enabled = group.any(PackItem::canUnselect),
            shortcut = "Enter",
        )
        if (!many) {
            menu += MenuAction(
                label = "Move to top", icon = "up",
                onTrigger = { session.moveToTop(item) },
                enabled = item.canMoveUp,
            )
            menu += MenuAction(
                label = "Move to bottom", icon = "down",
                onTrigger = { session.moveToBottom(item) },
                enabled = item.canMoveDown,
            )
        }
    } else {
        menu += MenuAction(
            label = if (many) "Turn on ${group.size} packs" else "Turn on",
            icon = "plus",
            onTrigger = { session.request(PackPlacement(group.map(PackItem::id), null, false)) },
            enabled = group.any(PackItem::canSelect),
            shortcut = "Enter",
        )
    }

    if (!many && session.optionsFor(item)) {
        menu += MenuAction(
            label = "Options", icon = "settings",
            onTrigger = { session.openOptions(item) },
        )
    }

    // Only packs with a file can be shown or moved. In a mixed group, the move entries act on
    // these packs only.
    val files = group.filter { it.file != null }

    // A pack outside the pack folder has no file here to show, move or delete.
    val outside = session.foldersEnabled && files.isEmpty() && group.any(PackItem::external)
    if (outside) {
        // Offer the usual actions greyed out, with the reason they can't be used.
        val why = "This pack isn't in the main pack folder."
        menu += MenuSeparator
        menu += MenuAction(
            label = "Show in folder", icon = "external-link",
            onTrigger = {},
            enabled = false, description = why,
        )
        menu += MenuAction(
            label = "Move to folder", icon = "move",
            onTrigger = {},
            enabled = false, description = why,
        )
        menu += MenuSeparator
        menu += MenuAction(
            label = "Delete", icon = "trash",
            onTrigger = {},
            enabled = false, destructive = true, description = why,
        )
    }

    // Show in folder and Move to folder sit together: both act on those files.
    if (session.foldersEnabled && files.isNotEmpty()) {
        menu += MenuSeparator
        if (!many) {
            menu += MenuAction(
                label = "Show in folder", icon = "external-link",
                onTrigger = { session.showInFolder(item) },
            )
        }
        val ids = files.map(PackItem::id)
        // Nothing to do when every pack here is already in that folder.
        val current = files.map(PackItem::folder).toSet()
        val folders = mutableListOf<MenuEntry>()
        // "" is the main pack folder. The entry is hidden only when every file is already there.
        // For files in "" and "a", current is {"", "a"}, so the entry stays.
        if (current != setOf("")) {
            folders += MenuAction(
                label = "Main pack folder", icon = "folder",
                onTrigger = { session.movePacks(ids, "") },
            )
        }
        // A path is left out only when all files already sit in that one folder, or when it cannot
        // hold packs.
        folders += session.folders.allPaths(view.everything)
            .filter { current != setOf(it) && PackFolders.canHoldPacks(it) }
            .map { path ->
                MenuAction(
                    label = path, icon = "folder",
                    onTrigger = { session.movePacks(ids, path) },
                )
            }
        // The separator is added only when some folder entry sits above "New folder".
        if (folders.isNotEmpty()) folders += MenuSeparator
        folders += MenuAction(
            label = "New folder", icon = "plus",
            onTrigger = { session.setDialog(PackDialog.NewFolder(session.folder, ids)) },
            enabled = PackFolders.canAddFolder(session.folder),
            description = "Folders can only go 6 levels deep.",
        )
        menu += MenuAction(
            label = "Move to folder", icon = "move",
            onTrigger = {},
            submenu = folders,
        )
    }

    // This count can be smaller than the group, since non-deletable packs are left out.
    val deletable = group.filter(PackItem::deletable)
    if (deletable.isNotEmpty()) {
        menu += MenuSeparator
        menu += MenuAction(
            label = if (deletable.size > 1) "Delete ${deletable.size} packs" else "Delete",
            icon = "trash",
            onTrigger = { session.askDelete(deletable) },
            shortcut = "Delete",
            destructive = true,
        )
    }
    return menu
}

/** Everything you can do with a whole folder: open it, turn its packs on, remove it. */
private fun folderMenu(folder: PackFolder, view: PackView): List<MenuEntry> {
    val session = view.session
    // These ids are captured when the menu is built, not when the action fires.
    val enableable = folder.packs.filter(PackItem::canSelect).map(PackItem::id)
    // listOfNotNull drops "Show in folder" when the folder has no directory.
    return listOfNotNull(
        MenuAction(
            label = "Open", icon = "folder", onTrigger = { session.folder = folder.path },
        ),
        MenuAction(
            label = "Turn on every pack", icon = "plus",
            onTrigger = { session.transfer(PackSide.Available, enableable) },
            enabled = enableable.isNotEmpty(),
        ),
        MenuSeparator,
        MenuAction(
            label = "New folder inside", icon = "plus",
            onTrigger = { session.setDialog(PackDialog.NewFolder(folder.path, emptyList())) },
            enabled = PackFolders.canAddFolder(folder.path),
            description = "Folders can only go 6 levels deep.",
        ),
        MenuAction(
            label = "Rename", icon = "text-input",
            onTrigger = { session.setDialog(PackDialog.RenameFolder(folder.path)) },
        ),
        // Only a folder that has a directory on disk can be revealed.
        session.folders.dir(folder.path)?.let { dir ->
            MenuAction(
                label = "Show in folder", icon = "external-link",
                onTrigger = { PackFiles.reveal(dir) },
            )
        },
        MenuSeparator,
        MenuAction(
            label = "Delete", icon = "trash",
            onTrigger = { session.deleteFolder(folder) },
            destructive = true,
        ),
    )
}
