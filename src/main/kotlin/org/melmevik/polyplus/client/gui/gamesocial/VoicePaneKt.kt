/*
 * Renders the party voice settings as Compose UI: VoiceOptions lays out the shared sections (another
 * version's VoiceSettings, with device rows and a push to talk key picker around them, stands in
 * VoicePaneKt.VoiceSettings.kt), and LevelMeter draws the live mic level. Each option is read once from PartyVoiceSettings into remembered state.
 * Click handlers write the new value to PartyVoiceSettings first and then update the local copy,
 * so the row recomposes with the stored value. A null control width selects the compact layout,
 * which hides the slider rows and drops the meter's threshold marker.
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
import androidx.compose.foundation.shape.CircleShape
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
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.gui.lobbyshell.PanelHint
import org.melmevik.polyplus.client.gui.lobbyshell.PanelSection
import org.melmevik.polyplus.client.gui.lobbyshell.PanelSlider
import org.melmevik.polyplus.client.gui.lobbyshell.PanelToggle
import org.melmevik.polyplus.client.gui.screens.settings.PanelInlineSegmentRow
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.NoiseSuppressor
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings
import org.melmevik.polyplus.client.party.VoiceInputMode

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
    var inputMode by remember { mutableStateOf(PartyVoiceSettings.inputMode()) }
    var sensitivity by remember { mutableStateOf(PartyVoiceSettings.sensitivity()) }
    var automatic by remember { mutableStateOf(PartyVoiceSettings.autoSensitivity()) }
    var suppressing by remember { mutableStateOf(PartyVoiceSettings.noiseSuppression()) }
    var strength by remember { mutableStateOf(PartyVoiceSettings.noiseStrength()) }
    var echo by remember { mutableStateOf(PartyVoiceSettings.echoCancellation()) }
    var announce by remember { mutableStateOf(PartyVoiceSettings.announceJoins()) }
    // This is read once per composition. When the suppressor is unavailable, the noise rows below
    // are disabled rather than removed.
    val rnnoise = NoiseSuppressor.available

    PanelSection("Talking", padded = !compact) {
        PanelInlineSegmentRow(
            "Input mode",
            { if (InputModes[it] == VoiceInputMode.VOICE_ACTIVITY) "Automatic" else "Push to talk" },
            InputModes.indexOf(inputMode),
            InputModes.size,
            { inputMode = InputModes[it]; PartyVoiceSettings.setInputMode(inputMode) },
        )
        // A sensitivity threshold only applies in automatic input mode, so the sensitivity rows
        // depend on this flag.
        val sensitive = inputMode == VoiceInputMode.VOICE_ACTIVITY
        // The compact layout (no control width) never shows these rows.
        AnimatedVisibility(visible = sensitive && control != null) {
            Column {
                PanelToggle("Automatically detect sensitivity", automatic, { PartyVoiceSettings.setAutoSensitivity(it); automatic = it })
                // The manual slider is shown only while automatic detection is off. The setting
                // is 0..100 steps of the meter's dB band; the config is saved when a drag ends.
                AnimatedVisibility(visible = !automatic) {
                    Column {
                        PanelSlider(
                            "Mic sensitivity",
                            sensitivity,
                            { PartyVoiceSettings.setSensitivity(it); sensitivity = PartyVoiceSettings.sensitivity() },
                            { PolyPlusConfig.save() },
                            enabled = !automatic,
                            valueText = { "${it.roundToInt()}%" },
                        )
                        PanelHint("How loud your voice needs to be, measured as a percentage of your mic's full volume, before it activates")
                    }
                }
            }
        }
        // These are the caller's extra rows, placed after the built-in Talking rows.
        talking()
    }

    PanelSection("Sound processing", padded = !compact) {
        // Without the suppressor, the row says "Unavailable", is disabled and is never drawn
        // on, whatever the stored flag says.
        PanelToggle(
            "Noise suppression",
            rnnoise && suppressing,
            { PartyVoiceSettings.setNoiseSuppression(it); suppressing = it },
            hint = if (rnnoise) null else "Unavailable",
            enabled = rnnoise,
        )
        // The strength slider needs the suppressor available, switched on, and the full layout.
        AnimatedVisibility(visible = rnnoise && suppressing && control != null) {
            Column {
                PanelSlider(
                    "Noise strength",
                    strength,
                    { PartyVoiceSettings.setNoiseStrength(it); strength = PartyVoiceSettings.noiseStrength() },
                    { PolyPlusConfig.save() },
                    valueText = { "${it.roundToInt()}%" },
                )
                PanelHint("How strongly the suppressor attenuates noise it detects; higher is more aggressive")
            }
        }
        PanelToggle("Echo cancellation", echo, { PartyVoiceSettings.setEchoCancellation(it); echo = it })
    }

    PanelSection("Mic test", padded = !compact) {
        // The compact layout passes null, so the meter always uses the open colour and draws no
        // marker. The threshold is read straight from PartyVoiceSettings rather than from the
        // remembered copy; sensitivity s of 0..100 sits at s / 100 on the meter.
        LevelMeter(threshold = (PartyVoiceSettings.sensitivity() / 100f).takeIf { !compact })
        MicTestButton(voice)
    }

    PanelSection("Announcements", padded = !compact) {
        PanelToggle("Announce joins", announce, { PartyVoiceSettings.setAnnounceJoins(it); announce = it }, hint = "Plays a sound when someone joins or leaves a channel")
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
    // example, a position of 0.3 against a threshold of 0.25 is drawn in the success colour.
    val open = threshold == null || position >= threshold
    BoxWithConstraints(Modifier.fillMaxWidth().height(MeterHeight), Alignment.CenterStart) {
        // This is the full-width track. It is 6dp tall, so the 8dp fill drawn over it stands out
        // slightly.
        Box(
            Modifier.fillMaxWidth()
                .height(6.dp)
                .clip(CircleShape).background(OneConfigTheme.current.border),
        )
        // Clamping keeps the fill inside the track even when the position falls outside 0 to 1.
        Box(
            Modifier.fillMaxWidth(position.coerceIn(0f, 1f))
                .height(8.dp)
                .clip(CircleShape)
                .background(if (open) socialSuccessColor else OneConfigTheme.current.primary.copy(alpha = 0.6f)),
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
                    .background(OneConfigTheme.current.text.copy(alpha = 0.45f)),
            )
        }
    }
}

/**
 * This is the height of the meter box; the 16dp threshold marker is taller than it.
 */
private val MeterHeight = 12.dp
private val CompactRow = 34.dp

/** The input modes the Input mode row offers, in its order. */
private val InputModes = listOf(VoiceInputMode.VOICE_ACTIVITY, VoiceInputMode.PUSH_TO_TALK)
