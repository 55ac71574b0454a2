package org.melmevik.polyplus.client.gui.events

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.lobbyshell.DockTile
import org.melmevik.polyplus.client.gui.lobbyshell.DockTileWidth
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyIcon

/**
 * The lobby dock's events row, shown while an event runs: a dock tile like the others, labelled
 * Events; a click opens the events page. [rounded] gives it the dock's outer inset at its start (it
 * leads the dock), [join] at its end.
 */
@Composable
internal fun EventDockTile(rounded: Boolean, join: Boolean, onClick: () -> Unit) {
    DockTile(label = "Events", width = DockTileWidth, first = rounded, last = join, onClick = onClick) {
        LobbyIcon("calendar", size = 15.dp)
    }
}
