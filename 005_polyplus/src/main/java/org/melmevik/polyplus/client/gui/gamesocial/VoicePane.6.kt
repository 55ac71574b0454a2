/*
 * Builds two sections of the party voice settings pane: voice processing options and a microphone
 * test. Each toggle or slider writes to both its caller-held MutableState, which drives
 * recomposition, and the matching PartyVoiceSettings field. The caller owns those states and must
 * seed them from the settings.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.Switch
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings

// Noise suppression, its strength and echo cancellation.
@Composable
private fun ColumnScope.optionsSection(
    rowHeight: Dp,
    controlColumnWidth: Dp?,
    suppressionAvailable: Boolean,
    suppressing: MutableState<Boolean>,
    strength: MutableState<Float>,
    echoCancellation: MutableState<Boolean>,
) {
    SettingRow("Noise suppression", rowHeight) {
        // The switch shows off when suppression is unavailable but leaves the stored preference
        // alone, so it comes back if support appears later.
        Switch(checked = suppressing.value && suppressionAvailable, onCheckedChange = { suppressing.value = it; PartyVoiceSettings.noiseSuppression = it }, enabled = suppressionAvailable)
    }
    // The strength slider only appears while suppression is really in effect, not just requested.
    if (suppressing.value && suppressionAvailable) {
        WideRow("Strength", controlColumnWidth) { strengthControl ->
            PercentSlider(value = strength.value, max = 100f, modifier = strengthControl, label = "Noise suppression strength") {
                // The slider value is stored as given, on a 0 to 100 scale, not as a fraction.
                strength.value = it
                PartyVoiceSettings.noiseStrength = it
            }
        }
    }
    if (!suppressionAvailable) VoiceHint("Noise suppression and automatic sensitivity don't work on this computer.")
    SettingRow("Echo cancellation", rowHeight) {
        Switch(checked = echoCancellation.value, onCheckedChange = { echoCancellation.value = it; PartyVoiceSettings.echoCancellation = it })
    }
    // The hint follows the switch, explaining the effect when on and when to enable it when off.
    VoiceHint(if (echoCancellation.value) "Filters your party's voices and sounds out of your mic, so they don't hear themselves through your speakers." else "Turn this on if you use speakers and your party hears themselves.")
}

// Microphone test button with a hint describing its current state.
@Composable
private fun ColumnScope.micTestSection(voice: PartyVoice.Ui, compact: Boolean) {
    // The failure check comes first, so a failed open shows the error even if the micTest flag is
    // still set.
    val caption = when {
        voice.micTestFailed -> "Couldn't open your microphone. Check which one is selected and try again."
        voice.micTest -> "Talk and you'll hear yourself. Wear headphones so you don't get an echo."
        else -> "Hear what your party hears, with noise suppression and your volume applied."
    }
    // Compact layout stacks the hint under the button; otherwise they sit side by side.
    if (compact) {
        MicTestButton(voice)
        VoiceHint(caption)
    } else {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            MicTestButton(voice)
            VoiceHint(caption)
        }
    }
}
