/*
 * Keeps the slider's percent in Compose state, seeded from PartyVoiceSettings, and writes each
 * change straight to that device's setting.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.melmevik.polyplus.client.party.PartyVoiceSettings

// Volume row for the input or output device; the volumes are saved when the slider is released.
@Composable
fun DeviceVolume(input: Boolean, modifier: Modifier = Modifier.padding(horizontal = 10.dp), label: String = "Volume") {
    // Keyed on input so that switching devices re-reads the stored volume instead of keeping the
    // other device's value.
    val percentState = remember(input) {
        mutableStateOf(if (input) PartyVoiceSettings.inputVolume() else PartyVoiceSettings.outputVolume())
    }
    VolumeRow(
        percent = percentState.value,
        modifier = modifier,
        label = label,
        onRelease = remember { PartyVoiceSettings::saveVolumes },
        onChange = remember(percentState, input) {
            { percent ->
                val rounded = percent.roundToInt()
                // Storing the rounded value makes the slider snap to whole percents: 42.6 becomes
                // 43 both on screen and in the settings.
                percentState.value = rounded.toFloat()
                if (input) {
                    PartyVoiceSettings.setInputVolume(rounded)
                } else {
                    PartyVoiceSettings.setOutputVolume(rounded)
                }
            }
        },
    )
}
