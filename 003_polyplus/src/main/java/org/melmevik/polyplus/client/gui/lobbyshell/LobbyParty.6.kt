package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.party.PartyVoice

@Composable
internal fun PartyControls(host: SocialHost, party: Party?) {
    // Only the actions get exact vertical centering; the invite cards emit as siblings into the
    // caller's layout.
    Box(Modifier.centerVerticallyExact()) { PartyActions(party) }
    PartyInviteCards(host)
}

/**
 * A null party, or one without settings, compares unequal to Proximity, so no label shows and null
 * is still passed to both button rows. onVoice defaults to null and goes unchanged to
 * PartyButtons.
 */
@Composable
internal fun PartyActions(party: Party?, onVoice: (() -> Unit)? = null) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Show a label when the party uses proximity voice.
        if (party?.settings?.voiceMode == PartyVoiceMode.Proximity) {
            Label("Proximity", 11.sp, Modifier.padding(end = 4.dp), mutedText)
        }
        VoiceButtons(party)
        PartyButtons(party, onVoice)
    }
}

/** Button that leaves party voice. */
@Composable
internal fun LeaveVoiceButton() {
    // Each click calls PartyVoice.leave directly, with no confirmation.
    IconButton(themedIcon("assets/polyplus/mainmenu/log-out-04.svg"), "Leave voice", Modifier, onClick = PartyVoice::leave)
}
