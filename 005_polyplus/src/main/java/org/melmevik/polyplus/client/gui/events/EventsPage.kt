/*
 * Builds parts of the events page: choosing which slot of an event to show first, the header with
 * an event picker, and the message shown in place of event content. The header reports a picked
 * event only as an index into the list it was given. The status message is read from flags on
 * EventsRepository, so it changes whenever those flags change.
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

// Slot to show first: one that is ready now, else the latest claimable one,
// else the latest that has already opened, else the earliest.
private fun defaultSlot(event: PlayerEvent, now: Instant): EventSlot? {
    // Sorting by opensAt makes first mean earliest-opening and last mean latest-opening in the
    // fallbacks below.
    val all = event.slots.sortedBy { it.opensAt }
    // Example: with slots opening at 10:00, 12:00 and 14:00 and none ready or claimable, now 13:00
    // gives the 12:00 slot and now 9:00 gives the 10:00 slot. No slots gives null.
    return all.firstOrNull { readyAt(it, now) }
        ?: all.lastOrNull { statusAt(it, now) == SlotStatus.Claimable }
        ?: all.lastOrNull { !it.opensAt.isAfter(now) }
        ?: all.firstOrNull()
}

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

@Composable
private fun EventsStatus(modifier: Modifier) {
    // Order matters: the first matching case wins, so being off outranks everything, and loading
    // outranks a failure until something has loaded.
    when {

        !EventsRepository.enabled ->
            EmptyState("Events are off", modifier, "Turn on online features to join events.")

        // The loading message appears only before the first successful load, so later reloads do
        // not replace this view with it.
        EventsRepository.loading && !EventsRepository.loaded ->
            EmptyState("Loading events", modifier)

        // Retry asks EventsRepository to load again.
        EventsRepository.failed ->
            EmptyState(
                "Couldn't load events", modifier, "Check your connection and try again.",
                action = {
                        PanelButton("Retry", variant = PanelButtonVariant.GhostCham, icon = ReloadIcon, onClick = EventsRepository::requestReload)
                    }
            )

        else -> EmptyState("No events right now", modifier, "New events show up here when they start.")
    }
}
