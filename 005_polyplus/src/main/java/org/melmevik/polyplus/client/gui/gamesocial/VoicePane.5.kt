/*
 * Builds the voice settings panel for the party social screen. Input mode, sensitivity, automatic
 * sensitivity and noise suppression are copied from PartyVoiceSettings into local Compose state.
 * Each control updates that state so the panel redraws at once, then calls the matching
 * PartyVoiceSettings setter. The first section shows the caller's talking content, the input mode
 * dropdown, and then controls that depend on the mode. The second section holds only the noise
 * suppression switch.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.Slider
import org.melmevik.design.ui.components.Switch
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.party.PartyVoiceSettings
import org.melmevik.polyplus.client.party.VoiceInputMode

/**
 * INR_MIN and INR_MAX bound the sensitivity slider, and INR_MAX also turns a sensitivity into a 0
 * to 1 meter threshold.
 */
private const val INR_MIN = 0f
private const val INR_MAX = 100f

/**
 * rnnoise controls whether the automatic sensitivity switch can be used, control is passed to
 * every WideRow, and row sets the SettingRow height; talking is drawn first in the first section.
 */
@Composable
private fun VoiceOptions(rnnoise: Boolean, control: Dp?, row: Dp, talking: @Composable ColumnScope.() -> Unit) {
    // These remember calls have no keys, so each value is read once when the panel enters
    // composition, and later changes made elsewhere do not show until it is composed again.
    var inputMode by remember { mutableStateOf(PartyVoiceSettings.inputMode) }
    var sensitivity by remember { mutableStateOf(PartyVoiceSettings.sensitivity) }
    var automatic by remember { mutableStateOf(PartyVoiceSettings.autoSensitivity) }
    var suppressing by remember { mutableStateOf(PartyVoiceSettings.noiseSuppression) }

    Section {
        talking()
        WideRow(label = "Input", control = control) {
            DropdownSelection(
                selectedOption = inputMode,
                entries = VoiceInputMode.entries,
                onSelectChange = {
                    inputMode = it
                    PartyVoiceSettings.setInputMode(it)
                },
                itemName = { mode ->
                    when (mode) {
                        // The when is exhaustive, so a new VoiceInputMode entry will not compile
                        // until it gets a label here.
                        VoiceInputMode.VOICE_ACTIVITY -> "Talking"
                        VoiceInputMode.PUSH_TO_TALK -> "Push to Talk"
                        VoiceInputMode.PUSH_TO_MUTE -> "Push to Mute"
                    }
                },
                modifier = it,
            )
        }
        // Push to Talk shows only the level meter, with no threshold mark and no sensitivity
        // controls.
        if (inputMode == VoiceInputMode.PUSH_TO_TALK) {
            WideRow(label = "Mic level", control = control) {
                LevelMeter(threshold = null)
            }
        } else {
            // Automatic sensitivity only applies while RNNoise is available.
            SettingRow(label = "Automatic sensitivity", height = row) {
                // With rnnoise false the switch shows off and is disabled, but the stored
                // automatic value is kept and returns once rnnoise is true.
                Switch(
                    checked = automatic && rnnoise,
                    onCheckedChange = {
                        automatic = it
                        PartyVoiceSettings.setAutoSensitivity(it)
                    },
                    enabled = rnnoise,
                )
            }
            // For example, automatic true with rnnoise false gives manual true, so the slider is
            // shown.
            val manual = !(automatic && rnnoise)
            // The taller 56.dp row leaves room for the slider above the meter.
            WideRow(
                label = if (manual) "Sensitivity" else "Mic level",
                control = control,
                height = if (manual) 56.dp else 40.dp,
            ) {
                // A sensitivity of 35 puts the meter's threshold mark at 35 / 100 = 0.35.
                Column(
                    modifier = it,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (manual) {
                        // Each drag step updates the setting, but PolyPlusConfig.save runs only
                        // when the drag finishes.
                        Slider(
                            value = sensitivity,
                            onValueChange = {
                                sensitivity = it
                                PartyVoiceSettings.setSensitivity(it)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            valueRange = INR_MIN..INR_MAX,
                            1f,
                            onValueChangeFinished = { PolyPlusConfig.save() },
                            accessibilityLabel = "Voice activity sensitivity",
                        )
                    }
                    // The meter marks the gate threshold only while sensitivity is set by hand.
                    LevelMeter(
                        threshold = if (manual) sensitivity / INR_MAX else null,
                    )
                }
            }
            // The hint appears only for Push to Mute when no key is bound, because this check sits
            // in the branch that Push to Talk never reaches.
            if (inputMode == VoiceInputMode.PUSH_TO_MUTE && !PolyPlusConfig.voicePushToMuteKeybind.isBound) {
                VoiceHint("Set a Push to Mute key in PolyPlus keybinds.")
            }
        }
    }
    // Noise suppression is shown in every input mode and does not depend on rnnoise.
    Section {
        SettingRow(label = "Noise suppression", height = row) {
            Switch(
                checked = suppressing,
                onCheckedChange = {
                    suppressing = it
                    PartyVoiceSettings.setNoiseSuppression(it)
                },
            )
        }
    }
}
