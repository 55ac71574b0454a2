/*
 * Builds the detail view of an event slot: a one-line status label and a card that checks off the
 * slot's requirements. detailStatus turns a slot's status into text, using the slot's closing time
 * while it is claimable or missed and its opening time while upcoming. Checklist takes the
 * requirement list and status from the caller, derives whether the slot is open and how many
 * requirements are met, and draws a header, one RequirementRow per requirement, and a note about
 * when progress counts.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import org.melmevik.design.ui.components.Icon
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.lobbyshell.card
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.network.http.responses.EventSlot
import org.melmevik.polyplus.client.network.http.responses.RequirementProgress
import org.melmevik.polyplus.client.network.http.responses.RequirementType
import org.melmevik.polyplus.client.network.http.responses.SlotStatus

/**
 * The when covers every SlotStatus value, so adding a value to that enum forces a new label here.
 */
private fun detailStatus(slot: EventSlot, status: SlotStatus, now: Instant): String = when (status) {
    SlotStatus.Claimed -> "Claimed"
    SlotStatus.Claimable -> "Open for another ${span(now, slot.closesAt)}"
    SlotStatus.Missed -> "Closed on ${shortDate(slot.closesAt)}"
    SlotStatus.Unknown -> "Unavailable"
    SlotStatus.Upcoming -> "Opens on ${shortDate(slot.opensAt)} at ${localTime(slot.opensAt)}"
}

@Composable
private fun Checklist(requirements: List<RequirementProgress>, status: SlotStatus, advent: Boolean, onLinkAccount: () -> Unit) {
    val theme = PolyTheme.current
    val open = status == SlotStatus.Claimable
    val done = requirements.count { it.met }
    val finished = open && done == requirements.size
    Column(
        modifier = Modifier.fillMaxWidth().card(16.dp).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // For example, 3 of 3 met with status Upcoming still shows the warning-coloured
            // clipboard.
            if (finished) Icon("tick", null, modifier = Modifier.size(14.dp), color = socialSuccessColor)
            else Icon("clipboard", null, modifier = Modifier.size(14.dp), color = theme.warning)
            Text(
                if (advent) "To open this door" else "To claim this reward",
                style = theme.typography.body.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // An open slot with 2 of 3 met reads "2 of 3 done". Otherwise only the total is shown,
            // through plural.
            Text(
                if (open) "$done of ${requirements.size} done" else plural(requirements.size, "task"),
                style = theme.typography.small,
                color = theme.mutedText,
                maxLines = 1
            )
        }
        // The open flag is passed down so each row can tell a live slot from a closed one.
        requirements.forEach { RequirementRow(it, open, onLinkAccount) }
        // Requirements other than friends and linked accounts only count progress made while the slot is open
        if (requirements.any { it.type != RequirementType.Friends && it.type != RequirementType.LinkedAccount }) {
            // The wording switches tense on open, past for a live slot and future for one not yet
            // opened.
            Text(
                if (open) "Only progress since it opened counts." else "Only progress made after it opens will count.",
                style = theme.typography.small,
                color = theme.mutedText
            )
        }
    }
}
