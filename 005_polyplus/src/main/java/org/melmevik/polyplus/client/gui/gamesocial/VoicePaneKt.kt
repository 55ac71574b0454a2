/*
 * Renders the party voice settings as Compose UI: VoiceSettings adds device rows and a push to
 * talk key picker around VoiceOptions, which lays out the shared sections, and LevelMeter draws
 * the live mic level. Each option is read once from PartyVoiceSettings into remembered state.
 * Click handlers write the new value to PartyVoiceSettings first and then update the local copy,
 * so the row recomposes with the stored value. A null control width selects the compact layout,
 * which hides the stepper rows and drops the meter's threshold marker.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.melmevik.design.ui.components.TextButton
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.NoiseSuppressor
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

/**
 * Voice options grouped into the Talking, Sound processing, Mic test and Announcements sections.
 * [control] is null for the compact layout. [talking] adds extra rows to the Talking section.
 */
@Composable
fun VoiceOptions(
    voice: PartyVoice.Ui,
    control: Dp?,
    talking: @Composable ColumnScope.() -> Unit = {},
) {
    val compact = control == null
    val row = if (compact) CompactRow else 40.dp
    val inputMode by remember { mutableStateOf(PartyVoiceSettings.inputMode()) }
    var sensitivity by remember { mutableStateOf(PartyVoiceSettings.sensitivity()) }
    var automatic by remember { mutableStateOf(PartyVoiceSettings.autoSensitivity()) }
    var suppressing by remember { mutableStateOf(PartyVoiceSettings.noiseSuppression()) }
    var strength by remember { mutableStateOf(PartyVoiceSettings.noiseStrength()) }
    var echo by remember { mutableStateOf(PartyVoiceSettings.echoCancellation()) }
    var announce by remember { mutableStateOf(PartyVoiceSettings.announceJoins()) }
    // This is read once per composition. When the suppressor is unavailable, the noise rows below
    // are disabled rather than removed.
    val rnnoise = NoiseSuppressor.available

    Section("Talking", compact) {
        ChoiceRow(
            Textures.Microphone,
            "Input mode",
            ButtonChoice("Automatic", PartyVoiceSettings.InputMode.Automatic),
            ButtonChoice("Push to talk", PartyVoiceSettings.InputMode.PushToTalk),
            control = control,
        )
        // A sensitivity threshold only applies in automatic input mode, so the sensitivity rows
        // depend on this flag.
        val sensitive = inputMode == PartyVoiceSettings.InputMode.Automatic
        // Requiring a non-null control here is what keeps the control!! below from throwing; the
        // compact layout never shows these rows.
        AnimatedVisibility(visible = sensitive && control != null) {
            Column {
                ToggleRow(
                    Textures.Auto,
                    "Automatically detect sensitivity",
                    if (automatic) "On" else "Off",
                    active = automatic,
                    control = control,
                ) { automatic = !automatic; PartyVoiceSettings.autoSensitivity = automatic }
                // The manual stepper is shown only while automatic detection is off.
                AnimatedVisibility(visible = !automatic) {
                    // Each step stores the value returned by sensitivity(step), then reads it
                    // back, so the label shows what was actually kept. For example, 0.25 displays
                    // as "25%".
                    StepperRow(
                        Textures.Volume,
                        "Mic sensitivity",
                        "${(sensitivity * 100).roundToInt()}%",
                        details = "How loud your voice needs to be, measured as a percentage of your mic's full volume, before it activates",
                        control = control!!,
                        enabled = !automatic,
                        onDecrement = {
                            PartyVoiceSettings.sensitivity = PartyVoiceSettings.sensitivity(step = -1)
                            sensitivity = PartyVoiceSettings.sensitivity
                        },
                        onIncrement = {
                            PartyVoiceSettings.sensitivity = PartyVoiceSettings.sensitivity(step = 1)
                            sensitivity = PartyVoiceSettings.sensitivity
                        },
                    )
                }
            }
        }
        // These are the caller's extra rows, placed after the built-in Talking rows.
        talking()
    }

    Section("Sound processing", compact) {
        // Without the suppressor, the row shows "Unavailable", is disabled and is never drawn
        // active, whatever the stored flag says.
        ToggleRow(
            Textures.NoiseReduction,
            "Noise suppression",
            when { !rnnoise -> "Unavailable"; suppressing -> "On"; else -> "Off" },
            active = rnnoise && suppressing,
            enabled = rnnoise,
            control = control,
        ) { suppressing = !suppressing; PartyVoiceSettings.noiseSuppression = suppressing }
        // The strength stepper needs the suppressor available, switched on, and the full layout,
        // which keeps control!! from throwing.
        AnimatedVisibility(visible = rnnoise && suppressing && control != null) {
            StepperRow(
                Textures.Volume,
                "Noise strength",
                "${(strength * 100).roundToInt()}%",
                details = "How strongly the suppressor attenuates noise it detects; higher is more aggressive",
                control = control!!,
                onDecrement = {
                    PartyVoiceSettings.noiseStrength = PartyVoiceSettings.noiseStrength(step = -1)
                    strength = PartyVoiceSettings.noiseStrength
                },
                onIncrement = {
                    PartyVoiceSettings.noiseStrength = PartyVoiceSettings.noiseStrength(step = 1)
                    strength = PartyVoiceSettings.noiseStrength
                },
            )
        }
        ToggleRow(
            Textures.Echo,
            "Echo cancellation",
            if (echo) "On" else "Off",
            active = echo,
            control = control,
        ) { echo = !echo; PartyVoiceSettings.echoCancellation = echo }
    }

    Section("Mic test", compact) {
        // The compact layout passes null, so the meter always uses the open colour and draws no
        // marker. The threshold is read straight from PartyVoiceSettings rather than from the
        // remembered copy.
        LevelMeter(threshold = PartyVoiceSettings.sensitivity.takeIf { !compact })
        MicTestButton(voice)
    }

    Section("Announcements", compact) {
        ToggleRow(Textures.Megaphone, "Announce joins", details = "Plays a sound when someone joins or leaves a channel", active = announce) {
            announce = !announce; PartyVoiceSettings.announceJoins = announce
        }
    }
}

/** Starts or stops the microphone test. */
@Composable
private fun MicTestButton(voice: PartyVoice.Ui) {
    // remember(voice) keeps one click lambda per voice instance. It sets PartyVoice.micTest to the
    // opposite of voice.micTest.
    TextButton(
        if (voice.micTest) "Stop test" else "Test mic",
        onClick = remember(voice) { { PartyVoice.setMicTest(!voice.micTest) } },
        active = voice.micTest,
    )
}

/**
 * Live input-level meter. When [threshold] is non-null, the meter shows whether the level has
 * reached it, i.e. whether your mic opens.
 */
@Composable
internal fun LevelMeter(threshold: Float?) {
    // Collecting the inputLevel flow as state recomposes the meter on every new level.
    val level by PartyVoice.inputLevel.collectAsState()
    // levelPosition turns the raw level into the fraction that is both compared with the threshold
    // and used as the fill width.
    val position = PartyVoiceSettings.levelPosition(level)
    // The mic counts as open when there is no threshold or the position has reached it. For
    // example, a position of 0.3 against a threshold of 0.25 is drawn in accentPositive.
    val open = threshold == null || position >= threshold
    BoxWithConstraints(Modifier.fillMaxWidth().height(MeterHeight), Alignment.CenterStart) {
        // This is the full-width track. It is 6dp tall, so the 8dp fill drawn over it stands out
        // slightly.
        Box(
            Modifier.fillMaxWidth()
                .height(6.dp)
                .clip(Smooth()).background(design.colors.outline),
        )
        // Clamping keeps the fill inside the track even when the position falls outside 0 to 1.
        Box(
            Modifier.fillMaxWidth(position.coerceIn(0f, 1f))
                .height(8.dp)
                .clip(Smooth())
                .background(if (open) design.colors.accentPositive else design.colors.primary.copy(alpha = 0.6f)),
        )
        // The marker's start padding is maxWidth times the clamped threshold, minus 1dp, which
        // centres the 2dp line on the threshold. For example, 200dp wide at 0.25 gives 49dp, so
        // the line spans 49 to 51dp.
        if (threshold != null) {
            // A lighter line marking the point the mic opens, separate from the block showing
            // the live level.
            Box(
                Modifier.padding(start = maxWidth * threshold.coerceIn(0f, 1f) - 1.dp)
                    .size(2.dp, 16.dp)
                    .background(design.colors.onSurface.copy(alpha = 0.45f)),
            )
        }
    }
}

/**
 * This is the height of the meter box; the 16dp threshold marker is taller than it.
 */
private val MeterHeight = 12.dp
private val CompactRow = 34.dp
