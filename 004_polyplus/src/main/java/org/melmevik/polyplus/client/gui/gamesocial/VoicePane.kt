/*
 * Renders the voice settings panel: a header with title, a one-line status and the party voice
 * buttons, then a scrolling body of labelled rows for microphone and speaker devices and volumes,
 * party voice mode and input mode. The current party and the voice UI state are collected as
 * Compose state, so the pane recomposes when either changes. One control width is computed from
 * the space available and passed to every row. Device and input choices go straight to
 * PartyVoiceSettings, while the voice mode goes through PartyRepository and can only be changed by
 * the party leader.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.Select
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TabRow
import org.melmevik.oneconfig.api.ui.v1.components.TabStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.VoiceButtons
import org.melmevik.polyplus.client.gui.lobbysocial.DeviceVolume
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.gui.lobbysocial.LocalSocialLook
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.party.PartyAudio
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings
import org.melmevik.polyplus.client.party.VoiceInputMode

/**
 * Used as the header's side padding, the scroll area's padding and the spacer after the last
 * section.
 */
private val Edge = 24.dp
private val ControlWidth = 300.dp
private val ControlHeight = 32.dp
/**
 * Width reserved for the label column when sizing controls; the labels themselves fill whatever
 * the control leaves.
 */
private val LabelRoom = 140.dp

/** Shared voice settings: devices, volume, and how everyone talks. */
@Composable
fun VoicePane(window: SocialWindowState, modifier: Modifier) {
    // A null party hides the voice buttons and the voice mode row, and the status line asks the
    // user to join a party.
    val party = PartyRepository.party.collectAsState().value
    val voice by PartyVoice.ui.collectAsState()
    // Decides how the pane closes: a leading back button or a trailing close icon. Both call
    // closeVoice, and exactly one of them is shown.
    val back = LocalSocialLook.current.backButton
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().height(64.dp).padding(horizontal = Edge),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (back) BackButton(window::closeVoice)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                PanelTitle("Voice and devices")
                Text(voiceStatus(party, voice.inVoice), color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (party != null) VoiceButtons(party)
            if (!back) {
                IconButton(iconName = "close", onClick = window::closeVoice, modifier = Modifier.size(34.dp), tooltip = "Close voice settings", tooltipPlacement = TooltipPlacement.BelowStart, color = OneConfigTheme.current.textColor)
            }
        }
        Divider()
        // weight(1f) gives the body all the height below the header and divider. For example, a
        // 400dp width gives 400 - 48 - 140 = 212dp controls, while 600dp gives 412dp, which is
        // capped to 300dp.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // Controls take what is left after the edges and the label column, up to a fixed maximum.
            val control = (maxWidth - Edge * 2 - LabelRoom).coerceAtMost(ControlWidth)
            // The padding has no bottom edge; the spacer at the end of the content supplies that
            // space inside the scrolling area.
            ScrollFade(Modifier.fillMaxSize().padding(start = Edge, top = Edge, end = Edge), 28.dp) {
                Section("Devices") {
                    SettingRow("Microphone") { DeviceSelect(input = true, width = control) }
                    SettingRow("Microphone volume") { VolumeControl(input = true, width = control) }
                    SettingRow("Speaker") { DeviceSelect(input = false, width = control) }
                    SettingRow("Speaker volume") { VolumeControl(input = false, width = control) }
                }
                Section("Talking") {
                    // The voice mode row needs a party, but the input row is always shown.
                    if (party != null) SettingRow("Voice mode") { ModeControl(party, control) }
                    SettingRow("Input") { InputControl(control) }
                }
                Spacer(Modifier.height(Edge))
            }
        }
    }
}

/**
 * Checks run in order, so on a platform without voice support the availability message wins even
 * when there is no party.
 */
private fun voiceStatus(party: Party?, inVoice: Boolean) = when {
    !PartyVoiceSettings.voiceAvailable() -> "Voice isn't available here"
    party == null -> "Join a party to use voice"
    inVoice -> "Connected"
    else -> "Not in voice"
}

@Composable
private fun Section(title: String, rows: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionHeader(title, Modifier.padding(bottom = 4.dp))
        rows()
    }
}

@Composable
private fun SettingRow(label: String, control: @Composable () -> Unit) {
    // The weighted label takes the leftover space, so the control keeps its fixed width and long
    // labels are cut with an ellipsis.
    Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = OneConfigTheme.current.typography.body, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        control()
    }
}

/** Device picker that rescans the available devices each time it is pressed. */
@Composable
private fun DeviceSelect(input: Boolean, width: Dp) {
    // Read from settings on each recomposition, not collected as state.
    val device = if (input) PartyVoiceSettings.inputDevice() else PartyVoiceSettings.outputDevice()
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    var scans by remember { mutableStateOf(0) }
    // The effect runs on both press and release because it is keyed on pressed, but only the press
    // increments scans. That change is what invalidates the remembered options below.
    LaunchedEffect(pressed) { if (pressed) scans++ }
    val options = remember(input, device, scans) {
        // The list always starts with an empty entry, followed by the devices found by the current
        // scan.
        val devices = listOf("") + if (input) PartyAudio.inputDevices() else PartyAudio.outputDevices()
        // If the saved device is missing from the scan, for example after it was unplugged, it is
        // appended so the Select still has its selection among the options. The contains check
        // keeps it from being listed twice.
        if (devices.contains(device)) devices else devices + device
    }
    Select(
        selected = device,
        options = options,
        onSelect = { option -> if (input) PartyVoiceSettings.setInputDevice(option) else PartyVoiceSettings.setOutputDevice(option) },
        modifier = Modifier.width(width),
        optionLabel = { PartyAudio.deviceLabel(it).ifBlank { "Default" } },
        interactionSource = source,
        ariaLabel = if (input) "Microphone" else "Speaker",
    )
}

@Composable
private fun VolumeControl(input: Boolean, width: Dp) {
    DeviceVolume(input, Modifier.width(width).height(ControlHeight), null)
}

@Composable
private fun ModeControl(party: Party, width: Dp) {
    val tabs = remember { listOf(TabItem(PartyVoiceMode.Party, "Everyone"), TabItem(PartyVoiceMode.Proximity, "Proximity")) }
    // Any mode other than Proximity is shown on the "Everyone" tab, so the row always has a
    // matching tab.
    val mode = if (party.settings.voiceMode == PartyVoiceMode.Proximity) PartyVoiceMode.Proximity else PartyVoiceMode.Party
    // The selected tab comes from the party's settings, so it only moves once the repository's
    // party state reflects the change.
    TabRow(tabs, mode, onSelect = { PartyRepository.setVoiceMode(it) }, modifier = Modifier.width(width), style = TabStyle.Segmented, enabled = PartyRepository.isLeader(party))
}

@Composable
private fun InputControl(width: Dp) {
    val tabs = remember { listOf(TabItem(VoiceInputMode.VOICE_ACTIVITY, "Voice activity"), TabItem(VoiceInputMode.PUSH_TO_TALK, "Push to talk")) }
    // Local state is seeded once from settings. onSelect updates both the local value and the
    // stored setting, so the tab moves at once without waiting on settings.
    var mode by remember { mutableStateOf(PartyVoiceSettings.inputMode()) }
    TabRow(tabs, mode, onSelect = { mode = it; PartyVoiceSettings.setInputMode(it) }, modifier = Modifier.width(width), style = TabStyle.Segmented)
}
