/*
 * Shows a compact voice status bar for the social window while the player is in a party voice
 * channel. It reads the shared voice UI state and the current party as Compose state, so the bar
 * recomposes or disappears when either one changes. The bar holds a two-line label beside the
 * party's voice buttons, a settings button that opens the window's voice view, and a leave button.
 * The detail line names a speaking member when there is one, and otherwise shows the party's voice
 * mode.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.LeaveVoiceButton
import org.melmevik.polyplus.client.gui.lobbyshell.VoiceButtons
import org.melmevik.polyplus.client.gui.lobbysocial.partyCells
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoice

@Composable
fun VoiceStrip(window: SocialWindowState, modifier: Modifier = Modifier) {
    val voice by PartyVoice.ui.collectAsState()
    val party by PartyRepository.party.collectAsState()
    // Only shown while in a party and connected to its voice channel
    val current = party ?: return
    if (!voice.inVoice) return

    Column(modifier.fillMaxWidth()) {
        Divider(Modifier.padding(horizontal = 8.dp))
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column only the width the buttons leave over, so the
            // buttons keep their size and long text is cut with an ellipsis.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("In voice", style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                Text(stripDetail(current), color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            }
            VoiceButtons(current, false)
            // Keyed on window, remember keeps the same function reference across recompositions
            // and makes a new one only when window changes.
            val openVoice = remember(window) { window::showVoice }
            IconButton(
                icon = "assets/polyplus/mainmenu/settings-02.svg",
                onClick = openVoice,
                modifier = Modifier.size(34.dp),
                tooltip = "Voice and devices",
                tooltipPlacement = TooltipPlacement.BelowStart,
                color = OneConfigTheme.current.textColor,
            )
            LeaveVoiceButton()
        }
    }
}

@Composable
private fun stripDetail(party: Party): String {
    // firstOrNull takes the first speaking cell in partyCells order, so only one speaker is named;
    // for example, cells [A quiet, B speaking, C speaking] give "B talking".
    val speaker = partyCells(party).firstOrNull { it.speaking }?.name
    return when {
        speaker != null -> "$speaker talking"
        // Any voice mode other than Proximity falls through to "Everyone".
        party.settings.voiceMode == PartyVoiceMode.Proximity -> "Proximity"
        else -> "Everyone"
    }
}
