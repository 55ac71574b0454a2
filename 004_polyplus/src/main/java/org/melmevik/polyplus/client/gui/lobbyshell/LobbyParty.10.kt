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
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbysocial.InvitePicker
import org.melmevik.polyplus.client.gui.lobbysocial.MemberPopoverContent
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCell
import org.melmevik.polyplus.client.gui.lobbysocial.PartyMenu
import org.melmevik.polyplus.client.gui.lobbysocial.PartyPopoverWidth
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyVoice

/** Popover opened from a party entry: the member card for [cell]. */
@Composable
private fun PartyEntryPopover(host: SocialHost, party: Party, cell: PartyCell, close: () -> Unit) {
    MemberPopoverContent(host, party, cell, close)
}

/** Popover shown when the microphone is blocked or silent, with a button to retry it. */
@Composable
private fun MicBlockedPopover(blocked: Boolean, notice: String, close: () -> Unit) {
    // The fixed PartyPopoverWidth, not the content width, sets the popover size, so a long notice
    // wraps onto more lines instead of widening it.
    Column(
        modifier = Modifier.width(PartyPopoverWidth).popup().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Only the title is clamped to one line with an ellipsis; `blocked` picks between the
        // blocked wording and the silent-microphone wording.
        Text(
            if (blocked) "Your microphone is blocked" else "We can't hear your microphone",
            style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        Text(
            notice,
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.small,
        )
        // The popover is closed before the retry starts, so it is already dismissed when
        // PartyVoice.retryMic runs.
        TextButton(
            "Try again",
            onClick = {
                close()
                PartyVoice.retryMic()
            },
            modifier = Modifier.fillMaxWidth(),
            size = ControlSize.Large,
        )
    }
}

/** Popover opened from the invite button: picks players to invite to [party]. */
@Composable
private fun InvitePopover(party: Party?) {
    // `party` may be null here and is passed to InvitePicker unchanged.
    InvitePicker(party)
}

/** Popover opened from the party menu button. */
@Composable
private fun PartyMenuPopover(party: Party, onVoice: () -> Unit, close: () -> Unit) {
    PartyMenu(party, onVoice, close)
}
