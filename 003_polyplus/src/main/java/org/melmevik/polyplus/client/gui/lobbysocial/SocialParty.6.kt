package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Chip
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.party.PartyRepository

/**
 * Two chips for the party's voice mode: "Everyone" ([PartyVoiceMode.Party])
 * and "Proximity" ([PartyVoiceMode.Proximity]). Pressing a chip sets the mode
 * via [PartyRepository.setVoiceMode], but only when the local player leads the party.
 */
@Composable
fun VoiceModeChips(party: Party) {
    // Non-leaders still see both chips and the current mode, but their presses change nothing.
    val leader = PartyRepository.isLeader(party)
    val current = party.settings.voiceMode
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Everyone shows as selected for any mode other than Proximity, so exactly one of the two
        // chips is selected.
        Chip("Everyone", current != PartyVoiceMode.Proximity) {
            if (leader) PartyRepository.setVoiceMode(PartyVoiceMode.Party)
        }
        Chip("Proximity", current == PartyVoiceMode.Proximity) {
            if (leader) PartyRepository.setVoiceMode(PartyVoiceMode.Proximity)
        }
    }
}
