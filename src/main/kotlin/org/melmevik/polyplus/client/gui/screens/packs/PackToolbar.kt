/*
 * Renders the pack screen's toolbar as two rows: search, sort, folder button, one online action
 * and an overflow menu on top, with filter chips and a busy label below. Online actions are loaded
 * on the IO dispatcher; the first becomes a toolbar button and the rest go into the overflow menu.
 * The overflow menu builds its entries only while open, reading session state such as profiles,
 * folders and picks at that time. Every choice either writes a PackSession property, calls a
 * session method or opens a dialog by assigning session.dialog.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.melmevik.oneconfig.api.ui.v1.components.Chip
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.DropdownMenu
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuEntry
import org.melmevik.oneconfig.api.ui.v1.components.MenuHeading
import org.melmevik.oneconfig.api.ui.v1.components.MenuSeparator
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.SearchField
import org.melmevik.oneconfig.api.ui.v1.components.Select
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/**
 * The toolbar above the list: search, the sort control, the pack folder button, online helpers,
 * the overflow menu and a filter row. The filter counts ride along so each chip can show how many
 * packs it holds.
 */
@Composable
fun PackToolbar(
    session: PackSession,
    query: String,
    onQuery: (String) -> Unit,
    counts: Map<PackFilter, Int>,
) {
    val theme = OneConfigTheme.current
    // Online actions are looked up off the render thread, once per session revision.
    val online by produceState(
        initialValue = emptyList<PackOnlineAction>(),
        key1 = session,
        key2 = session.revision,
    ) {
        // The producer restarts whenever the session or its revision changes. Until it finishes,
        // the list stays empty, so there is no "Get packs" button and no online entries in the
        // menu.
        value = withContext(Dispatchers.IO) { loadOnlineActions(session) }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SearchField(
                query,
                onQuery,
                Modifier.weight(1f),
                placeholder = "Search packs, * matches anything",
                size = ControlSize.Regular,
            )
            Spacer(Modifier.widthIn(min = 2.dp))
            Select(
                session.sort,
                PackSort.entries,
                { session.sort = it },
                labelOf = { it.label },
                modifier = Modifier.widthIn(min = 150.dp, max = 170.dp),
                size = ControlSize.Regular,
            )
            IconButton("folder", "Open pack folder", onClick = session::openFolder)
            // Only the first online action gets a visible button, always labelled "Get packs"; its
            // own label appears only as the tooltip. An empty list shows nothing here.
            online.firstOrNull()?.let { action -> TextButton("Get packs", leading = action.icon, onClick = { session.runOnline(action) }, tooltip = action.label) }
            // drop(1) on an empty or one-item list gives an empty list, so the menu then shows no
            // online entries.
            PackOverflow(session, online.drop(1))
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Chips appear in enum order, and only for filters the session offers. A filter
            // missing from counts is treated as 0.
            PackFilter.entries.filter { session.offers(it) }.forEach { filter ->
                val count = counts[filter] ?: 0
                // A filter labelled L with a count of 3 shows "L 3". The All filter, and any
                // filter with a count of 0, show the bare label.
                val label = if (filter == PackFilter.All || count == 0) filter.label else "${filter.label} $count"
                Chip(label, selected = session.filter == filter, onClick = { session.filter = filter }, size = ControlSize.Compact)
            }
            // The weighted spacer takes the leftover width, which pushes the busy label to the
            // right end of the row.
            Spacer(Modifier.weight(1f))
            if (session.busy) {
                Text("Working...", color = theme.mutedText, style = theme.typography.small, maxLines = 1, softWrap = false)
            }
        }
    }
}

/**
 * The overflow button and its menu.
 */
@Composable
private fun PackOverflow(session: PackSession, extra: List<PackOnlineAction>) {
    var open by remember { mutableStateOf(false) }
    // While the menu is closed the list stays empty, so session.profiles() and the other lookups
    // run only when the menu is open.
    val items = if (!open) emptyList() else buildList {
        add(MenuAction("Refresh packs", onSelect = session::refresh, icon = "refresh"))
        if (session.resources) {
            // The parent entry's onSelect does nothing; its children from profileEntries form the
            // submenu. It appears only when session.resources is true.
            add(MenuAction("Profiles", onSelect = {}, icon = "profiles", children = profileEntries(session)))
        }
        // The remaining online actions, after the first one shown in the toolbar.
        extra.forEach { action -> add(MenuAction(action.label, onSelect = { session.runOnline(action) }, icon = action.icon)) }
        if (session.canOpenPackedPacks()) {
            add(MenuAction("Pack options in Packed Packs", onSelect = session::openPackedPacks, icon = "settings"))
        }
        if (session.foldersEnabled) {
            add(MenuSeparator)
            // The new-folder dialog starts in the current folder with an empty list. The entry is
            // disabled with the depth message whenever PackFolders.canAddFolder rejects the
            // current folder.
            add(MenuAction(
                "New folder",
                onSelect = { session.dialog = PackDialog.NewFolder(session.folder, emptyList()) },
                icon = "plus",
                enabled = PackFolders.canAddFolder(session.folder),
                disabledReason = "Folders can only go 6 levels deep.",
            ))
            // Each selection flips session.flat, and the check mark shows its current value.
            add(MenuAction(
                "Show every pack in one list",
                onSelect = { session.flat = !session.flat },
                checked = session.flat,
            ))
        }
        add(MenuSeparator)
        // This entry is disabled when nothing is picked.
        add(MenuAction("Clear selection", onSelect = session::clearPicks, enabled = session.picked.isNotEmpty()))
    }

    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            "dots-vertical",
            "More actions",
            onClick = { open = !open },
            tooltip = if (open) null else "More actions",
            selected = open,
        )
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            items = items,
            placement = Placement.BelowEnd,
        )
    }
}

private fun profileEntries(session: PackSession): List<MenuEntry> {
    // profiles() is called once and split into own and external lists, each keeping the original
    // order.
    val profiles = session.profiles()
    val own = profiles.filter { !it.external }
    val external = profiles.filter { it.external }
    return buildList {
        // With no profiles, only this heading shows above the separator and the save action.
        if (profiles.isEmpty()) add(MenuHeading("No profiles yet"))

        own.forEach { profile ->
            add(MenuAction(profile.name, onSelect = { session.applyProfile(profile) }, endLabel = packCount(profile.packs.size)))
        }

        // Profiles from Packed Packs can be applied here, but only own profiles can be deleted.
        if (external.isNotEmpty()) {
            add(MenuHeading("From Packed Packs"))
            external.forEach { profile ->
                add(MenuAction(profile.name, onSelect = { session.applyProfile(profile) }, endLabel = packCount(profile.packs.size)))
            }
        }

        add(MenuSeparator)
        add(MenuAction("Save current packs as a profile", onSelect = { session.dialog = PackDialog.SaveProfile }, icon = "plus"))

        // The delete submenu lists only own profiles and is left out when there are none. Picking
        // a profile opens the DeleteProfile dialog instead of deleting it directly.
        if (own.isNotEmpty()) {
            add(MenuAction(
                "Delete a profile",
                onSelect = {},
                icon = "trash",
                children = own.map { profile ->
                    MenuAction(profile.name, onSelect = { session.dialog = PackDialog.DeleteProfile(profile) })
                },
            ))
        }
    }
}

/**
 * For example, 1 gives "1 pack", while 0 and 5 give "0 packs" and "5 packs".
 */
fun packCount(count: Int): String = if (count == 1) "1 pack" else "$count packs"
