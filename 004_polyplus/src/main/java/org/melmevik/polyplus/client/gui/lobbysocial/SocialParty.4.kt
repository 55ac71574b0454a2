package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.party.PartyVoiceSettings

// Volume slider row for the voice input or output device; the value is saved when the slider is released.
@Composable
fun DeviceVolume(
    input: Boolean,
    modifier: Modifier = Modifier.padding(horizontal = 10.dp),
    label: String = "Volume"
) {
    // Keyed on input, so switching between input and output re-reads that device's stored volume
    // instead of keeping the old percent.
    var percent by remember(input) { mutableStateOf(if (input) PartyVoiceSettings.inputVolume() else PartyVoiceSettings.outputVolume()) }
    VolumeRow(percent, modifier, label, onRelease = PartyVoiceSettings::saveVolumes) {
        percent = it
        // Applied on every drag step; saving waits for release.
        if (input) PartyVoiceSettings.setInputVolume(it) else PartyVoiceSettings.setOutputVolume(it)
    }
}
