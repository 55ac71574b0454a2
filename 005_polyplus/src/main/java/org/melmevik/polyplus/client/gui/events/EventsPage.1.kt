/*
 * Piece of EventsPage (its first body's header): a header whose picker reports the picked event as an
 * index into the list. The built page keeps event ids (EventsPage's eventId); piece .6's EventsHeader,
 * reporting ids, is the one built.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import java.time.Instant
import org.melmevik.design.ui.components.*
import org.melmevik.design.ui.components.PanelHeader
import org.melmevik.polyplus.client.events.EventsRepository
import org.melmevik.polyplus.client.events.readyAt
import org.melmevik.polyplus.client.events.statusAt
import org.melmevik.polyplus.client.gui.lobbyshell.*
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.pageTitleStyle
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.network.http.responses.EventSlot
import org.melmevik.polyplus.client.network.http.responses.PlayerEvent
import org.melmevik.polyplus.client.network.http.responses.SlotStatus

/**
 * The title falls back to "Events" when no event is selected, and the picker appears only when
 * there are at least two events to choose between.
 */
@Composable
private fun EventsHeader(
    event: PlayerEvent?,
    events: List<PlayerEvent>,
    now: Instant,
    onBack: () -> Unit,
    onPick: (Int) -> Unit
) =
    PanelHeader(
        title = event?.name ?: "Events",
        modifier = Modifier.height(54.dp).panel(16.dp).padding(horizontal = 12.dp),
        titleStyle = pageTitleStyle(),
        leftSlot = {
                if (events.size > 1) {
                    // The open/closed state is remembered across recompositions and starts closed.
                    var expanded by remember { mutableStateOf(false) }
                    Box {
                        // The chip repeats the current event name and opens the menu when clicked.
                        Row(
                            modifier = Modifier.clickablePanel { expanded = true }
                                .panel(9.dp, color = PolyColors.Card2, border = false)
                                .padding(horizontal = 14.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(event?.name ?: "Events")
                            Image(vector = ExpandIcon, colorFilter = ColorFilter.tint(PolyColors.TextHigh), modifier = Modifier.size(18.dp))
                        }
                        // Dismissing the menu only closes it, without reporting a pick.
                        DropdownMenu(expanded, { expanded = false }) {
                            // The menu is closed before onPick runs, and the index passed is the
                            // event's position in events as given.
                            events.forEachIndexed { index, it ->
                                DropdownMenuItem(
                                    text = { Text(it.name) },
                                    onClick = {
                                        expanded = false
                                        onPick(index)
                                    })
                            }
                        }
                    }
                }

            },
        trailing = {
                Back(onBack)
            },
        spacing = 8.dp
    )
