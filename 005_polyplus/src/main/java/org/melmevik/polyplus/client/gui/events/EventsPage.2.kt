/*
 * Renders the detail panel for one slot of a player event: a title with a status line, an optional
 * requirements checklist, a reward art card, and the reward's name and blurb, ending with either
 * the granted-reward details or a claim button. Everything shown is chosen from the slot's status
 * and readiness, both computed from one shared timestamp. Claiming goes through EventsRepository,
 * whose claiming key both labels the button and disables it.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.Icon
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.events.EventTheme
import org.melmevik.polyplus.client.events.EventsRepository
import org.melmevik.polyplus.client.events.SlotKey
import org.melmevik.polyplus.client.events.readyAt
import org.melmevik.polyplus.client.events.statusAt
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.card
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.network.http.responses.EventSlot
import org.melmevik.polyplus.client.network.http.responses.PlayerEvent
import org.melmevik.polyplus.client.network.http.responses.SlotStatus

private val CHECKLIST_MAX_HEIGHT = 0.dp
@Composable
private fun SlotDetail(
    event: PlayerEvent,
    slot: EventSlot,
    theme: EventTheme,
    onWardrobe: () -> Unit,
    onMarketplace: () -> Unit,
    onLinkAccount: () -> Unit,
    modifier: Modifier,
) {
    // The timestamp is read once and then used for both status and readiness, so the two always
    // agree about the same moment.
    val now = rememberNow(1000L)
    val status = statusAt(slot, now)
    val ready = readyAt(slot, now)
    val reward = slot.reward
    val advent = theme == EventTheme.Advent
    // True only while the in-flight claim is for this exact event and slot. It changes only the
    // button label, whereas any in-flight claim disables the button.
    val claiming = EventsRepository.claiming == SlotKey(event.id, slot.slot)

    Column(
        modifier = modifier.panel().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            PanelTitle(slot.label())
            Text(
                detailStatus(slot, status, now),
                color = PolyTheme.current.mutedText,
                style = PolyTheme.current.typography.small,
                maxLines = 2,
            )
        }

        // The checklist appears only while the slot is upcoming or claimable and has requirements,
        // so claimed slots never show it.
        if (slot.requirements.isNotEmpty() && (status == SlotStatus.Claimable || status == SlotStatus.Upcoming)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = CHECKLIST_MAX_HEIGHT)
                    .verticalScroll(rememberScrollState()),
            ) {
                Checklist(slot.requirements, status, advent, onLinkAccount)
            }
        }

        // Weight 1 lets the art card fill whatever height the title, checklist, reward text and
        // button leave over.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .card(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The lock placeholder covers two cases: an upcoming slot, so the reward stays hidden
            // before it opens, and a slot with no reward at all.
            if (reward != null && status != SlotStatus.Upcoming) {
                RewardArt(reward, Modifier.fillMaxSize().padding(8.dp))
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon("lock", null, modifier = Modifier.size(20.dp), tint = PolyTheme.current.mutedText)
                    Text(
                        "Revealed when it opens",
                        color = PolyTheme.current.mutedText,
                        style = PolyTheme.current.typography.small,
                        maxLines = 1,
                    )
                }
            }
        }

        if (reward != null) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    rewardTitle(reward),
                    style = PolyTheme.current.typography.heading.copy(fontWeight = FontWeight.Medium),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The blurb is dropped once the slot is claimed, because the grant details shown
                // below take its place.
                if (status != SlotStatus.Claimed) {
                    RewardBlurb(reward)
                }
            }
        }

        // Copying into a local val lets the null check below smart-cast it for GrantDetails.
        val grant = slot.granted
        // A claimed slot with no grant shows no action row. A claimable slot shows the button, and
        // every other status shows nothing here.
        if (status == SlotStatus.Claimed && grant != null) {
            GrantDetails(grant, onWardrobe, onMarketplace)
        } else if (status == SlotStatus.Claimable) {
            val label = claimButtonText(slot, advent, claiming)
            // Keyed on event and slot, so the same click lambda is reused across the per-second
            // recompositions until either one changes.
            val onClick = remember(event, slot) { { EventsRepository.claim(event, slot) } }
            // The button is enabled only when the slot is ready and no claim of any slot is in
            // progress, so at most one claim starts at a time.
            TextButton(
                label, onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                style = ControlStyle.Primary, size = ControlSize.Large,
                enabled = ready && EventsRepository.claiming == null,
                true,
            )
        }
    }
}
