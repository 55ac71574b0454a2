/*
 * Builds rows for the voice settings pane. SettingRow puts a one-line label beside any control,
 * and DeviceSelect is one such control: a dropdown for the microphone or the speaker. DeviceSelect
 * reads the current device from PartyVoiceSettings, lists devices from PartyAudio and passes a
 * pick to deviceSelectOnPick. It shares its interaction source with Select, so pressing the picker
 * causes a rescan.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.Select
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.party.PartyAudio
import org.melmevik.polyplus.client.party.PartyVoiceSettings

@Composable
fun SettingRow(label: String, height: Dp = 40.dp, control: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(height),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label only the width the control leaves over, and long labels are
        // cut with an ellipsis instead of pushing the control aside.
        Text(
            label,
            Modifier.weight(1f),
            style = PolyTheme.current.typography.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        control()
    }
}

@Composable
private fun DeviceSelect(input: Boolean, width: Dp) {
    val current = if (input) PartyVoiceSettings.inputDevice() else PartyVoiceSettings.outputDevice()
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Bumped on every press so the device list is rescanned when the picker opens
    var scans by remember { mutableStateOf(0) }
    // The effect reruns whenever pressed changes but counts only the change to true, so a press
    // and its release add one.
    LaunchedEffect(pressed) { if (pressed) scans++ }
    // Keying on scans makes each counted press rebuild the list; a change of input or current
    // device also rebuilds it.
    val options = remember(input, current, scans) {
        // An empty entry always comes first, ahead of the scanned devices.
        val devices = listOf("") + (if (input) PartyAudio.inputDevices() else PartyAudio.outputDevices())
        // If the scan no longer reports the saved device, it is appended so Select can still show
        // the current value.
        if (current in devices) devices else devices + current
    }
    Select(
        current,
        options,
        onSelect = remember(input) { { deviceSelectOnPick(input, it) } },
        modifier = Modifier.width(width),
        source = source,
        label = if (input) "Microphone" else "Speaker",
        valueLabel = remember { ::deviceSelectLabel },
    )
}
