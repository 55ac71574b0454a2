/*
 * Builds the events panel header: the selected event's title, a back button, a chip row for
 * switching events and a countdown to the selected event's end. The caller owns the selection;
 * picks are reported only as event ids through onPick.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import org.melmevik.design.ui.components.Chip
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.PanelHeader
import org.melmevik.polyplus.client.network.http.responses.PlayerEvent

@Composable
private fun EventsHeader(
    event: PlayerEvent?,
    events: List<PlayerEvent>,
    now: Instant,
    onBack: () -> Unit,
    onPick: (Int) -> Unit,
) {
    // With no selected event, the title falls back to "Events" and no countdown is shown.
    PanelHeader(
        title = event?.name ?: "Events",
        back = { BackButton(onBack) },
    ) {
        // Zero or one event shows no chips, since there is nothing to switch to.
        if (events.size > 1) {
            // Several rotations can run at once, so the player swaps lenses here.
            Row(
                Modifier.widthIn(max = CHIPS_MAX_WIDTH).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip is active when its id matches the selected event's id, so a null event
                // leaves every chip inactive.
                events.forEach { e ->
                    Chip(
                        text = e.name,
                        active = event?.id == e.id,
                        onClick = { onPick(e.id) },
                    )
                }
            }
        }
        event?.let {
            // The time comes from the caller's now, so the countdown changes only when the caller
            // recomposes with a new Instant.
            Text(
                "Ends in ${span(now, it.endsAt)}",
                Modifier.padding(horizontal = 8.dp),
                PolyTheme.current.mutedText,
                PolyTheme.current.typography.small,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}
