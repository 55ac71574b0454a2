/*
 * Builds a row of party voice controls from the state that PartyVoice.ui holds, and clicks call
 * back into PartyVoice.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.TextButton
import org.melmevik.polyplus.client.gui.socialDangerColor
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings

// Voice controls for the party view: mute, deafen and leave while in voice, otherwise a join button.
@Composable
fun VoiceButtons(party: Party?, leave: Boolean = true) {
    // collectAsState subscribes to PartyVoice.ui, so each new state it emits recomposes this row
    // with the latest mute, deafen and talking flags.
    val ui by PartyVoice.ui.collectAsState()
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A party is required as well as inVoice, so a null party shows nothing even while voice
        // is active.
        if (party != null && ui.inVoice) {
            // The notice button appears when the mic is blocked or silent; a null notice becomes
            // an empty string, and blocked tells it which case applies.
            if (ui.micBlocked || ui.micSilent) MicBlockedButton(ui.blockedNotice ?: "", blocked = ui.micBlocked)
            NavIconButton(
                if (ui.muted) "assets/polyplus/mainmenu/microphone-off-01.svg" else "assets/polyplus/mainmenu/microphone-01.svg",
                if (ui.muted) "Unmute" else "Mute", onClick = PartyVoice::toggleMute,
                tint = when {
                    // Muted is checked first, so a muted user who is still talking gets the danger
                    // tint; Color.Unspecified leaves the default tint.
                    ui.muted -> socialDangerColor
                    ui.talking -> socialSuccessColor
                    else -> Color.Unspecified
                }
            )
            NavIconButton(
                if (ui.deafened) "assets/polyplus/mainmenu/headphones-off-02.svg" else "assets/polyplus/mainmenu/headphones-02.svg",
                if (ui.deafened) "Undeafen" else "Deafen", onClick = PartyVoice::toggleDeafen,
                tint = if (ui.deafened) socialDangerColor else Color.Unspecified
            )
            // Callers pass leave = false to leave out the leave button; it is shown by default.
            if (leave) LeaveVoiceButton()
        } else if (party != null && PartyVoiceSettings.voiceAvailable()) {
            // Join is offered only when voiceAvailable() returns true; otherwise the row stays
            // empty.
            TextButton(
                "Join voice", "assets/polyplus/mainmenu/microphone-01.svg",
                onClick = PartyVoice::join, style = ControlStyle.Secondary, size = ControlSize.Large
            )
        }
    }
}
