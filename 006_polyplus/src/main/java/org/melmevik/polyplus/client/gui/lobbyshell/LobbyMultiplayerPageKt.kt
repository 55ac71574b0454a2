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
