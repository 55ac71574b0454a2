package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

// This file shows part of the class LobbyMultiplayerPageKt. This part holds the ServerCard
// composable, which draws one server entry with its icon, text, menu and click handling.
// Members used here and declared in other parts:
// private val SERVER_CARD_ICON: Dp
// fun ServerIcon(data: ServerData, revision: Int, size: Dp)
// fun serverMenuItems(shell: LobbyShell, entry: ServerEntry, canReorder: Boolean, compact: Boolean = false, onDelete: (ServerEntry) -> Unit, showDelete: Boolean): List<Any>
// private fun ServerText(entry: ServerEntry, revision: Int, pinned: Boolean)

/**
 * One server as its own card: icon, text and a ⋮ actions menu, washed with
 * the server's colours. The whole card doubles as the drag handle and a
 * join/select button.
 */
@Composable
private fun ServerCard(
    lobby: LobbyShell,
    entry: ServerEntry,
    canReorder: Boolean,
    onDelete: (ServerEntry) -> Unit,
    modifier: Modifier,
    drag: Modifier = Modifier
) {
    val servers = lobby.servers
    val data = entry.data
    val revision = servers.revision

    val hover = rememberHoverState()
    val selected = lobby.isSelected(data)
    val onJoin = { lobby.join(data) }
    val onSelect = { lobby.select(data) }
    val onClick = rememberCardClick(onJoin, onSelect)

    // Keyed on data, so the ping runs when the card first appears and again only if the entry's
    // data changes, not on every recomposition.
    LaunchedEffect(data) { servers.ping(data) }

    // The hoverable modifier below reports into hover.interactionSource, so the frame's hover look
    // needs that modifier to stay.
    val surface = cardFrame(modifier, selected = selected, hovered = hover.hovered)

    // For an unselected card, selected.takeIf { it } passes null rather than false. The drag
    // modifier is chained last, after the menu, hover and click handling.
    Box(
        modifier = surface
            .contextMenu(
                entries = { serverMenuItems(lobby, entry, canReorder, onDelete = onDelete, showDelete = true) }
            )
            .hoverable(hover.interactionSource)
            .oneConfigClickable(
                // Accessible name: the server's shown name.
                contentDescription = data.getShownName(),
                onClick = onClick,
                selected = selected.takeIf { it },
                clipShape = OneConfigTheme.shape(16.dp)
            )
            .then(drag)
    ) {
        // Base wash in the server's colours over the card surface.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .serverWash(data, alpha = 0.35f)
                .padding(start = 12.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ServerIcon(data, revision, SERVER_CARD_ICON)
            // The weight takes the width left over, so the icon and menu keep their size and the
            // text fills the rest.
            Box(modifier = Modifier.weight(1f)) { ServerText(entry, revision, pinned = servers.isPinned(data)) }
            // The ⋮ button gets the same lobby, entry and reorder rule as the right-click menu.
            ServerMoreMenu(lobby, entry, canReorder, onDelete, false)
        }
    }
}
