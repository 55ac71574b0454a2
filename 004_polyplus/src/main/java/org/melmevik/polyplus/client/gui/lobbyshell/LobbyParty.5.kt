package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.socialDangerColor
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings

/**
 * Nav-icon button that leaves the current voice channel.
 */
@Composable
fun LeaveVoiceButton() {
    NavIconButton(
        "assets/polyplus/mainmenu/log-out-04.svg", "Leave voice", PartyVoice::leave
    )
}

/**
 * A party's voice controls: mute/deafen (and optionally leave) while in voice,
 * or a join button when voice is available. Renders nothing without a party
 * or when voice is unavailable.
 */
@Composable
fun VoiceButtons(party: Party?, leave: Boolean = true) {
    // Recomposes whenever the voice state changes, so icons and labels track mute, deafen and
    // talking live.
    val voice by PartyVoice.ui.collectAsState()
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Being in voice is checked before availability, so the controls stay usable if voice
        // turns unavailable mid-call. Without a party the Row stays empty.
        if (party != null && voice.inVoice) {
            // Shown for either a blocked or a silent mic; the second argument tells the button
            // which case it is, and a missing notice becomes an empty string.
            if (voice.micBlocked || voice.micSilent) {
                MicBlockedButton(
                    voice.blockedNotice ?: "",
                    voice.micBlocked
                )
            }
            NavIconButton(
                if (voice.muted) "assets/polyplus/mainmenu/microphone-off-01.svg" else "assets/polyplus/mainmenu/microphone-01.svg",
                if (voice.muted) "Unmute" else "Mute",
                PartyVoice::toggleMute, activeColor = when {
                    // Order matters here: a muted mic shows the danger color even while talking,
                    // and the talking highlight only appears when unmuted.
                    voice.muted -> socialDangerColor; voice.talking -> socialSuccessColor; else -> Color.Unspecified
                }
            )
            NavIconButton(
                if (voice.deafened) "assets/polyplus/mainmenu/headphones-off-02.svg"
                else "assets/polyplus/mainmenu/headphones-02.svg",
                if (voice.deafened) "Undeafen" else "Deafen",
                PartyVoice::toggleDeafen,
                activeColor = if (voice.deafened) socialDangerColor else Color.Unspecified
            )
            if (leave) LeaveVoiceButton()
        } else if (party != null && PartyVoiceSettings.voiceAvailable()) {
            TextButton(
                text = "Join voice",
                leftIcon = "assets/polyplus/mainmenu/microphone-01.svg",
                onClick = PartyVoice::join,
                style = ControlStyle.Secondary,
                size = ControlSize.Large
            )
        }
    }
}
