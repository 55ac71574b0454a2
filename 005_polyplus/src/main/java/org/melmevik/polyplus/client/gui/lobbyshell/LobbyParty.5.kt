/*
 * Compose pieces for the party area of the lobby shell. PartyControls centres PartyActions
 * vertically and places the invite cards after it, while PartyActions builds one row from the
 * party's voice setting. A null party is passed unchanged to the voice and party buttons.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.party.PartyVoice

/** The party actions, vertically centred, followed by the pending invite cards. */
@Composable
fun PartyControls(host: SocialHost, party: Party?) {
    Box(Modifier.centerVerticallyExact()) {
        // No onVoice is given here, so the party buttons receive null.
        PartyActions(party)
    }
    PartyInviteCards(host)
}

/**
 * The party action row for [party]: a "Proximity" label when the party uses proximity
 * voice, then the voice buttons and the party buttons. [onVoice] is passed on to the
 * party buttons.
 */
@Composable
fun PartyActions(party: Party?, onVoice: (() -> Unit)? = null) {
    // Children sit 6dp apart, and the label's 4dp end padding widens its gap to the voice buttons
    // to 10dp.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null party or null settings makes this compare null with Proximity, so the label shows
        // only for an actual Proximity mode.
        val voicePill = party?.settings?.voiceMode == PartyVoiceMode.Proximity
        if (voicePill) {
            Text(
                "Proximity",
                modifier = Modifier.padding(end = 4.dp),
                color = PolyTheme.current.mutedText,
                style = PolyTheme.current.typography.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        VoiceButtons(party)
        PartyButtons(party, onVoice)
    }
}

/** Nav icon button that leaves the current voice channel. */
@Composable
fun LeaveVoiceButton() {
    // PartyVoice.leave is passed as a function reference, so it runs on each click rather than
    // during composition.
    NavIconButton("assets/polyplus/mainmenu/log-out-04.svg", "Leave voice", onClick = PartyVoice::leave)
}
