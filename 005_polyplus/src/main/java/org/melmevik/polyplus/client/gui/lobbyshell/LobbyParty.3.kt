/*
 * Builds two party-roster tiles, each a button that toggles a popup opening above its start edge
 * with no gap. The invite tile passes its hover state to the trigger and its toggle into the
 * invite body. A member tile also hands its trigger the spoken label, the tier and a compact flag,
 * and gives its body a close callback.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.AnchoredPopupButton
import org.melmevik.design.ui.components.Placement
import org.melmevik.design.ui.components.rememberHoverState
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCell
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.network.http.responses.Party

/** Gap between a tile and the popup anchored above it. */
private val PartyPopupGap = 0.dp

/**
 * Invite tile for an empty party seat; its popup body closes itself through the toggle it
 * receives.
 */
@Composable
private fun InviteSeat(party: Party, modifier: Modifier) {
    val hover = rememberHoverState()
    AnchoredPopupButton(
        contentDescription = "Invite to party",
        trigger = { z, toggle, m -> inviteSeatPopup(hover, z, toggle, m) },
        modifier = modifier,
        placement = Placement.AboveStart,
        gap = PartyPopupGap,
    ) { toggle ->
        inviteSeatBody(party, toggle)
    }
}

// A party member's tile, labelled with the name, the leader flag and the detail,
// with a popup anchored above it.
@Composable
private fun PartyEntry(host: SocialHost, party: Party, cell: PartyCell, tier: RosterTier, modifier: Modifier = Modifier.widthIn(max = tier.width)) {
    // Compact layout is chosen only for the Compact tier.
    val compact = tier == RosterTier.Compact
    val hover = rememberHoverState()
    // For example, leader "Alex" with detail "online" reads "Alex, leader, online".
    val label = if (cell.leader) "${cell.name}, leader, ${cell.detail}" else "${cell.name}, ${cell.detail}"

    // The width-capped modifier is passed to the trigger renderer instead of to the button itself.
    AnchoredPopupButton(
        contentDescription = label,
        trigger = { z, toggle, m -> partyEntryPopup(modifier, hover, host, party, cell, label, compact, tier, z, toggle, m) },
        placement = Placement.AboveStart,
        gap = PartyPopupGap,
    ) { close ->
        partyEntryBody(host, party, cell, close)
    }
}
