package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.socialDangerColor
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyRepository

@Composable
fun PartyButtons(party: Party?, onVoice: (() -> Unit)? = null) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        InviteButton(party)
        // The menu needs a real party, while the invite button is still composed for a null party.
        if (party != null) {
            PartyMenuButton(party, onVoice)
        }
    }
}

/** Warning shown when the mic is blocked or no sound has been picked up yet. */
@Composable
private fun MicBlockedButton(notice: String?, blocked: Boolean) {
    PartyPopupButton(
        icon = "alert-circle",
        contentDescription = if (blocked) "Can't talk" else "No sound yet",
        tint = socialDangerColor
    ) { close ->
        Column {
            // A supplied notice replaces only the body text below. The title always follows
            // blocked.
            Text(if (blocked) "You can't talk" else "No sound picked up", style = FontStyle.BoldF90)
            (notice ?: if (blocked) "Your mic is muted by the app." else "Speak up loudly. Check your microphone in Settings.").let {
                Text(it, modifier = Modifier.padding(top = 4.dp), color = globalTextNeutral600, style = FontStyle.LightF80)
            }
        }
    }
}

@Composable
fun InviteButton(party: Party?) {
    // Emits nothing when canInvite rejects the party. Null is passed through too, so canInvite
    // decides whether an invite shows with no party.
    if (!PartyRepository.canInvite(party)) return
    PartyPopupButton(
        icon = "assets/polyplus/mainmenu/user-plus-01.svg",
        contentDescription = "Invite to party"
    ) { close ->
        PartyInvitePopupContent(partyName(party, selfUuid), close)
    }
}
