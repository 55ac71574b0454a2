/*
 * Builds the popup bodies for a lobby party entry as private composables. The member popover,
 * invite picker and party menu pass their arguments straight to components in the social package.
 * The microphone warning builds its own column and is the only one that acts directly, by asking
 * PartyVoice to retry the microphone.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.lobbysocial.MemberPopoverContent
import org.melmevik.polyplus.client.gui.lobbysocial.InvitePicker
import org.melmevik.polyplus.client.gui.lobbysocial.PartyMenu
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCell
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.partyPopoverWidth
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyVoice

/** Popover content of a party entry: the member's popover. */
@Composable
private fun partyEntryPopover(host: SocialHost, party: Party, cell: PartyCell, close: () -> Unit) {
    // Passes host, party, cell and the close callback through unchanged, so this entry's popover
    // shows exactly what MemberPopoverContent renders.
    MemberPopoverContent(host, party, cell, close)
}

/**
 * Warns the player their mic is off or missing and offers to re-acquire it.
 *
 * [blocked] picks the title; [onDismiss] closes the popup before the retry.
 */
@Composable
private fun micBlockedPopup(blocked: Boolean, notice: String, onDismiss: () -> Unit) {
    // Width comes from the shared partyPopoverWidth constant in the social package, so the warning
    // is as wide as the other popovers sized by it.
    val modifier = Modifier.width(partyPopoverWidth).popup()
    Column(
        modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The title is held to one unwrapped line and cut with an ellipsis, so a long title cannot
        // make the fixed-width popup taller. For example, blocked = true shows the blocked
        // wording.
        Text(
            if (blocked) "Your microphone is blocked" else "We can't hear your microphone",
            style = PolyTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        // The caller's notice is shown as is under the title, in muted small type.
        Text(notice, color = PolyTheme.current.mutedText, style = PolyTheme.current.typography.small)
        TextButton("Try again", size = ControlSize.Large, modifier = Modifier.fillMaxWidth(), onClick = {
            onDismiss()
            PartyVoice.retryMic()
        })
    }
}

/** Quick-invite picker. */
@Composable
private fun invitePopup(party: Party, close: () -> Unit) {
    InvitePicker(party)
}

/** Party menu popup content. */
@Composable
private fun partyMenuPopup(party: Party, onVoice: (() -> Unit)?, close: () -> Unit) {
    // A null onVoice is passed on as null, so PartyMenu gets no voice callback.
    PartyMenu(party, onVoice, close)
}
