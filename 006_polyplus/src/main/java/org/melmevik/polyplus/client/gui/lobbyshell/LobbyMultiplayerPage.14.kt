package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.TextButton

@Composable
private fun BoxWithConstraintsScope.serverActionsContent(
    onDirect: () -> Unit,
    modButtons: List<ServerListModButton>,
    realms: Boolean,
    lobby: LobbyShell,
    sortable: Boolean,
    listView: Boolean,
    onLayout: (Boolean) -> Unit,
) {
    // Caps the action row so the search field keeps at least its minimum width.
    Row(
        modifier = Modifier.widthIn(max = (maxWidth - SEARCH_MIN_WIDTH - ACTION_GAP).coerceAtLeast(0.dp)),
        horizontalArrangement = Arrangement.spacedBy(ACTION_GAP),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(
            label = "Direct connect",
            onClick = onDirect,
            style = ControlStyle.Secondary,
            size = ControlSize.Large
        )
        // The scroll strip and its state exist only while there are mod buttons to show.
        if (modButtons.isNotEmpty()) {
            val scroll = rememberScrollState()
            // With weight and fill off, the mod buttons take only the width left after the fixed
            // buttons, so a long list scrolls inside this strip instead of pushing Refresh and the
            // layout toggle out of the row.
            ScrollContainer(
                scrollState = scroll,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .wheelScrollsHorizontally(scroll),
                direction = Orientation.Horizontal,
                hideHorizontalScroll = false,
                hideVerticalScroll = true,
                reverseScrolling = false
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(ACTION_GAP),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    modButtons.forEach { button ->
                        TextButton(
                            label = button.label,
                            onClick = button.press,
                            style = ControlStyle.Secondary,
                            size = ControlSize.Large,
                            enabled = button.enabled
                        )
                    }
                }
            }
        }
        if (realms) {
            val invites = LobbyRealms.invites
            NavIconButton(
                icon = "assets/polyplus/mainmenu/minecraft-block.svg",
                label = when {
                    // Examples: 1 gives "Realms, 1 invite", 3 gives "Realms, 3 invites". Zero or
                    // fewer shows plain "Realms".
                    invites > 0 -> "Realms, $invites ${if (invites == 1) "invite" else "invites"}"
                    else -> "Realms"
                },
                onClick = remember(lobby) { lobby::realmsAction }
            )
        }
        NavIconButton(
            icon = "refresh",
            label = "Refresh",
            onClick = remember(lobby) { { lobby.servers.refresh(); LobbyRealms.refresh(true) } }
        )
        if (sortable) {
            SortMenu(lobby.servers)
        }
        // The lambda is keyed on listView so it captures the current mode; keyed only on onLayout,
        // it would keep sending the same value and the toggle would stop flipping.
        NavIconButton(
            icon = if (listView) "dots-grid" else "align-left",
            label = if (listView) "Show as grid" else "Show as list",
            onClick = remember(onLayout, listView) { { onLayout(!listView) } }
        )
    }
}
