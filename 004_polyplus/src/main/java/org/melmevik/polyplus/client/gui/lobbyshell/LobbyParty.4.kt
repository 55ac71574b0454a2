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
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode

// Party control bar: the action row followed by the pending invite cards.
@Composable
fun PartyControls(host: SocialHost, party: Party?) {
    Box(modifier = centerVerticallyExact(Modifier)) {
        // No onVoice is passed here, so PartyButtons receives null for it in this bar.
        PartyActions(party)
    }
    PartyInviteCards(host)
}

/**
 * party may be null and is forwarded unchanged to both button groups.
 */
@Composable
fun PartyActions(party: Party?, onVoice: (() -> Unit)? = null) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null party or null settings makes the safe-call chain null, which never equals
        // Proximity, so the label shows only for a party in proximity voice mode.
        if (party?.settings?.voiceMode == PartyVoiceMode.Proximity) {
            Text(
                "Proximity",
                modifier = Modifier.padding(end = 4.dp),
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        VoiceButtons(party)
        PartyButtons(party, onVoice = onVoice)
    }
}
