package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.polyplus.client.gui.socialDangerColor
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings

/** Voice controls for a joined party: mute, deafen and, when [leave] is set, leave.
 *  Renders nothing when there's no party; shows a "Join voice" prompt when voice is
 *  available but the user isn't in it. */
@Composable
fun VoiceButtons(party: Party?, leave: Boolean = true) {
    // Collecting the state recomposes these buttons whenever the voice state changes.
    val voice by PartyVoice.ui.collectAsState()
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Voice state alone is not enough. Without a party, nothing is drawn even if the voice
        // state says joined.
        if (party != null && voice.inVoice) {
            // A blocked or a silent microphone both show the notice button; the blocked flag tells
            // it which of the two states applies.
            if (voice.micBlocked || voice.micSilent) {
                val blocked = voice.micBlocked
                // A missing notice is shown as an empty string rather than skipping the button.
                MicBlockedButton(voice.blockedNotice ?: "", blocked)
            }
            // Two separate actions: mute toggles the microphone, deafen toggles incoming audio.
            IconButton(
                themedIcon(
                    if (voice.muted) "assets/polyplus/mainmenu/microphone-off-01.svg"
                    else "assets/polyplus/mainmenu/microphone-01.svg"
                ),
                if (voice.muted) "Unmute" else "Mute",
                null,
                Modifier,
                null,
                tint = when {
                    // Muted is checked first, so the icon stays red even while the talking flag is
                    // still set.
                    voice.muted -> socialDangerColor
                    voice.talking -> socialSuccessColor
                    else -> socialTextPrimary
                },
                onClick = PartyVoice::toggleMute,
                tooltipPlacement = TooltipPlacement.BelowStart,
            )
            IconButton(
                themedIcon(
                    if (voice.deafened) "assets/polyplus/mainmenu/headphones-off-02.svg"
                    else "assets/polyplus/mainmenu/headphones-02.svg"
                ),
                if (voice.deafened) "Undeafen" else "Deafen",
                null,
                Modifier,
                null,
                tint = if (voice.deafened) socialDangerColor else socialTextPrimary,
                onClick = PartyVoice::toggleDeafen,
                tooltipPlacement = TooltipPlacement.BelowStart,
            )
            if (leave) LeaveVoiceButton()
        } else if (party != null && PartyVoiceSettings.voiceAvailable()) {
            TextButton(
                "Join voice",
                themedIcon("assets/polyplus/mainmenu/microphone-01.svg"),
                Modifier.height(38.dp),
                style = ButtonStyle.Secondary,
                true,
                onClick = PartyVoice::join,
            )
        }
    }
}
