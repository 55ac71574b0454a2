// VoicePaneKt's VoiceSettings, moved here unchanged: another version's voice settings (a
// push-to-talk key capture); nothing calls it.
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings

/** Device selection followed by the shared voice options, with the party's push to talk rows. */
@Composable
private fun VoiceSettings(party: Party, voice: PartyVoice.Ui, control: Dp) {
    // This pane always has a non-null control width, so it uses the full layout and never passes a
    // compact flag.
    Section("Devices") {
        InputDeviceRow(control = control)
        OutputDeviceRow(control = control)
    }
    // The trailing lambda fills VoiceOptions' talking slot, so the push to talk rows appear at the
    // end of the Talking section.
    VoiceOptions(voice, control) {
        // pttKey mirrors the stored key. The capture callback updates both at once, so the label
        // and the behavior row change as soon as a key is captured.
        var pttKey by remember { mutableStateOf(PartyVoiceSettings.pushToTalkKey) }
        // UNSET_KEY is shown as "None" and leaves the row inactive; any other key is shown through
        // KeyBinds.symbol.
        ToggleRow(
            Textures.Key,
            "Push to talk key",
            pttKey.takeIf { it != PartyVoiceSettings.UNSET_KEY }?.let(KeyBinds::symbol) ?: "None",
            active = pttKey != PartyVoiceSettings.UNSET_KEY,
            control = control,
            onClick = {
                Window.enqueueRenderOperation {
                    // The capture screen is opened through Window.enqueueRenderOperation instead
                    // of directly from the click handler.
                    this.openGui(KeyCaptureGui { PartyVoiceSettings.pushToTalkKey = it; pttKey = it })
                }
            },
        )
        // Toggle or hold behavior only matters once a key is bound, so the row stays hidden while
        // the key is UNSET_KEY.
        AnimatedVisibility(visible = pttKey != PartyVoiceSettings.UNSET_KEY) {
            ChoiceRow(
                Textures.Microphone,
                "Push to talk behavior",
                ButtonChoice("Toggle", PartyVoiceSettings.TalkStyle.Toggle),
                ButtonChoice("Hold", PartyVoiceSettings.TalkStyle.Hold),
                control = control,
            )
        }
    }
}
