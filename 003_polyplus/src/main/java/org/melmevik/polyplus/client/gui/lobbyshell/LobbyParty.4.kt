package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialSuccessText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbysocial.MemberPopover
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCell
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.memberMenuItems
import org.melmevik.polyplus.client.gui.lobbysocial.socialHover
import org.melmevik.polyplus.client.network.http.responses.Party

// One party roster entry with hover, context menu and a member popover opened by click.
@Composable
private fun PartyEntry(
    host: SocialHost,
    party: Party,
    cell: PartyCell,
    tier: RosterTier,
    modifier: Modifier = Modifier.widthIn(max = tier.width),
) {
    val compact = tier == RosterTier.Compact
    var open by remember { mutableStateOf(false) }
    // hovered drives the row frame highlight; the same interaction source is passed to hoverable
    // below.
    val (interaction, hovered) = rememberSocialHover()
    // The popover sits in this Box beside the Row, so opening it leaves the row's own layout
    // unchanged.
    Box {
        Row(
            modifier =
                modifier
                    .height(IntrinsicSize.Max)
                    .rowFrame(false, hovered, ppShape(8.dp))
                    .contextMenu({ memberMenuItems(host, party, cell) })
                    .hoverable(interaction)
                    .then(socialHover(cell.name))
                    .clickableWithSound(
                        if (cell.leader) "${cell.name}, leader, ${cell.detail}" else "${cell.name}, ${cell.detail}",
                        shape = ppShape(8.dp),
                    ) { open = !open },
            horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            EntryHead(cell, Modifier.centerVerticallyExact())
            // The Heads tier shows the head alone, with no name or detail text.
            if (tier != RosterTier.Heads) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Label(
                        cell.name,
                        if (compact) 12.sp else 14.sp,
                        color = if (cell.speaking) socialSuccessText else socialTextPrimary,
                        weight = FontWeight.Medium,
                    )
                    // Compact keeps only the name; other tiers add a detail line with a "Leader ·"
                    // prefix for the leader.
                    if (!compact) {
                        Label(
                            if (cell.leader) "Leader \u00b7 ${cell.detail}" else cell.detail,
                            11.sp,
                            color = mutedText,
                        )
                    }
                }
            }
        }
        // The popover shows only while open is true; the row click toggles it, so a second click
        // on the row closes it again.
        if (open) {
            // Escape and the popover share this one lambda, so every way of closing clears the
            // same flag.
            val close = { open = false }
            // Escape handling is registered only while the popover is shown.
            EscapeCloses(close)
            MemberPopover(host, party, cell, close)
        }
    }
}
