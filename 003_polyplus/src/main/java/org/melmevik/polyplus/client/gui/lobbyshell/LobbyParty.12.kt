package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.lobbysocial.InvitePicker
import org.melmevik.polyplus.client.gui.lobbysocial.PartyMenu
import org.melmevik.polyplus.client.gui.lobbysocial.partyPopoverWidth
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyVoice

// Popup contents of the invite seat, the invite button, the party menu button and the mic-blocked button.
@Composable
@UiComposable
private fun inviteSeatContent(party: Party) {
    InvitePicker(party)
}

// Explains why the microphone isn't heard and offers a retry that also closes the popup.
@Composable
@UiComposable
private fun micBlockedButtonContent(blocked: Boolean, notice: String, open: MutableState<Boolean>) {
    // Fixed to the shared popover width.
    Column(
        Modifier.width(partyPopoverWidth).popup().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The heading depends only on blocked; notice carries the specific explanation.
        Label(if (blocked) "Your microphone is blocked" else "We can't hear your microphone", 14.sp, fontWeight = FontWeight.Medium)
        SocialText(notice, 12.sp, color = mutedText)
        val label = "Try again"
        val modifier = Modifier.fillMaxWidth().height(38.dp)
        // Built once by remember with no keys, so the same lambda is reused across recompositions;
        // closing the popup comes first, so it is dismissed even if the retry throws.
        val onClick = remember {
            {
                open.value = false
                PartyVoice.retryMic()
            }
        }
        TextButton(label, modifier, onClick)
    }
}

@Composable
@UiComposable
private fun inviteButtonContent(party: Party) {
    // Shows the same InvitePicker as the invite seat.
    InvitePicker(party)
}

@Composable
@UiComposable
private fun partyMenuButtonContent(party: Party, onVoice: () -> Unit, open: MutableState<Boolean>) {
    // PartyMenu gets a close callback remembered once, which only sets open to false.
    PartyMenu(party, onVoice, remember { { open.value = false } })
}
