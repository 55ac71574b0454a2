/*
 * Draws the header strip for one event world. The claimed count is worked out here by asking
 * statusAt for each slot at the given now, rather than reading a stored count, so the header
 * follows the clock the caller supplies. WorldHeader keeps no state of its own: going back and
 * picking another event are only reported through onBack and onPick, and the caller decides which
 * event is shown.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import org.melmevik.design.ui.components.Chip
import org.melmevik.design.ui.components.ProgressBar
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.events.statusAt
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.pageTitleStyle
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.network.http.responses.PlayerEvent
import org.melmevik.polyplus.client.network.http.responses.SlotStatus

/**
 * Widest the event title may grow before it is cut off with an ellipsis.
 */
private val TITLE_MAX = 260.dp
private val TAG_LIFT = 4.dp
private const val TAG_TICK_MS = 30_000L

/**
 * The header row of an event world: a back button ([BackButton]), the event's name, chips to
 * switch between the events when there is more than one, the claimed count with a progress bar,
 * and the time left until the event ends.
 */
@Composable
fun WorldHeader(
    event: PlayerEvent,
    events: List<PlayerEvent>,
    now: Instant,
    onBack: () -> Unit,
    onPick: (eventId: Int) -> Unit,
) {
    val theme = PolyTheme.current
    val total = event.slots.size
    // Recomputed on every recomposition with the same now, so for 4 slots of which 1 is Claimed at
    // now, claimed is 1 and total is 4.
    val claimed = event.slots.count { statusAt(it, now) == SlotStatus.Claimed }

    // The fixed 54dp height keeps the strip the same height whether or not the chip row is
    // present.
    Row(
        modifier = Modifier
            .height(54.dp)
            .panel(16.dp)
            .padding(start = 8.dp, end = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BackButton(onBack)

        // Single line with a width cap, so a long name is cut short instead of pushing the chips
        // and status texts off the row.
        Text(
            text = event.name,
            style = pageTitleStyle(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.widthIn(max = TITLE_MAX),
        )

        // The board's events as compact pills, the active one accented;
        // the row scrolls when there are many. Only on multi-event worlds — a single event
        // needs no selector.
        if (events.size > 1) {
            // weight with fill false lets the chips take at most the space that is left, never
            // more than they need, and horizontalScroll lets any overflow scroll. The remembered
            // scroll state keeps its position across recompositions.
            Row(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip is accented when its id matches the shown event. Clicking any chip, the
                // active one included, passes its id to onPick.
                events.forEach { e -> Chip(e.name, e.id == event.id, onClick = { onPick(e.id) }) }
            }
        }

        // With no slots this reads "0 of 0 opened", and the bar below stays empty rather than
        // dividing by zero.
        Text(
            "$claimed of $total opened",
            style = theme.typography.small,
            color = theme.mutedText,
            maxLines = 1,
            softWrap = false,
        )

        // Claimed share of the slots, then the time left until the event ends.
        ProgressBar(
            progress = if (total == 0) 0f else claimed.toFloat() / total,
            modifier = Modifier.width(96.dp),
        )

        // Uses the same now as the claimed count, so both texts describe one instant.
        Text(
            "Ends in ${span(now, event.endsAt)}",
            style = theme.typography.small,
            color = theme.mutedText,
            maxLines = 1,
            softWrap = false,
        )
    }
}
