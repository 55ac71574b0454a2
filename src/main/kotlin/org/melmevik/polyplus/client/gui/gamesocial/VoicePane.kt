/*
 * Builds the voice page of the social window: a header with a status line and voice controls, a
 * tab row for settings and soundboard, and a body laid out by the width it gets. The party and the
 * voice UI state are both collected as state, so the page recomposes when either one changes.
 * The body shows the selected tab: the device and voice settings, or the soundboard
 * (SoundboardSettings). When the page leaves composition, the mic test stops.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.Divider
import org.melmevik.design.ui.components.IconButton
import org.melmevik.design.ui.components.SectionHeader
import org.melmevik.design.ui.components.Select
import org.melmevik.design.ui.components.TabItem
import org.melmevik.design.ui.components.TabRow
import org.melmevik.design.ui.components.TabStyle
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TooltipPlacement
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.VoiceButtons
import org.melmevik.polyplus.client.gui.lobbysocial.DeviceVolume
import org.melmevik.polyplus.client.gui.lobbysocial.LocalSocialLook
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.party.PartyAudio
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings
import org.melmevik.polyplus.client.party.VoiceInputMode

/**
 * Edge is the horizontal inset shared by the header, the tab row and both body layouts, so they
 * line up.
 */
private val Edge = 24.dp
private val ControlWidth = 300.dp
private val ControlHeight = 32.dp
private val LabelRoom = 140.dp
private val MeterHeight = 8.dp
private val CompactRow = 32.dp

/**
 * Voice page: a header with the voice status and controls, then the settings and soundboard [TabRow]
 * above the page content.
 */
@Composable
fun VoicePane(window: SocialWindowState, modifier: Modifier) {
    val current by PartyRepository.party.collectAsState()
    val voice by PartyVoice.ui.collectAsState()
    // Copied into a plain local because a delegated property cannot be smart-cast, which the null
    // checks on party below need.
    val party = current
    val back = LocalSocialLook.current.backButton

    Column(modifier) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = Edge),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dp(8f)),
        ) {
            // The look picks exactly one close control: the back button when back is true,
            // otherwise the close icon further down. Both call window::closeVoice.
            if (back) BackButton(window::closeVoice)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Dp(2f))) {
                PanelTitle("Voice and devices")
                Text(
                    voiceStatus(party, voice.inVoice),
                    color = PolyTheme.current.mutedText,
                    style = PolyTheme.current.typography.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }

            if (party != null) VoiceButtons(party)
            if (!back) {
                IconButton(
                    "close",
                    "Close voice settings",
                    window::closeVoice,
                    Modifier.size(34.dp),
                    tooltipPlacement = TooltipPlacement.BelowStart,
                    tint = PolyTheme.current.textColor,
                )
            }
        }

        Divider()

        // Kept with remember so the same tab list is passed to TabRow on every recomposition.
        val pages = remember {
            listOf(
                TabItem(VoiceTab.Settings, "Voice"),
                TabItem(VoiceTab.Soundboard, "Soundboard"),
            )
        }
        TabRow(
            pages,
            window.voiceTab,
            { window.voiceTab = it },
            Modifier.padding(horizontal = Edge, vertical = 8.dp),
            TabStyle.Underline,
            fillWidth = false,
        )

        // Keyed on Unit, so the mic test (VoiceOptions) stops only when the pane leaves composition.
        DisposableEffect(Unit) { VoicePaneOnDispose() }

        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            VoicePane(window, party, PartyVoice.ui.collectAsState())
        }
    }
}

// Builds shared pieces of the game social voice pane in Compose. A status line is picked from
// voice availability, party membership and connection state. Section stacks a title over
// caller-supplied rows, and WideRow lays out a labelled control. The caller owns each content slot
// and must apply the Modifier it is handed for the width to take effect.
/**
 * Checks run in priority order, so the availability message hides every other state. With no party
 * and voice unavailable, the result is "Voice isn't available here". The inVoice flag only matters
 * once a party exists.
 */
private fun voiceStatus(party: Party?, inVoice: Boolean): String = when {
    !PartyVoiceSettings.voiceAvailable() -> "Voice isn't available here"
    party == null -> "Join a party to use voice"
    inVoice -> "Connected"
    else -> "Not in voice"
}

@Composable
fun Section(
    title: String,
    compact: Boolean = false,
    rows: @Composable ColumnScope.() -> Unit,
) {
    // This spacing also sets the gap between the title and the first row: 4dp when compact, 8dp
    // otherwise.
    Column(
        verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp),
        content = {
            if (compact) {
                // The compact title is cut to one line with an ellipsis, so long titles never push
                // the rows down.
                Text(
                    text = title,
                    color = PolyTheme.current.mutedText,
                    style = PolyTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            } else {
                // The 4dp bottom padding adds to the 8dp spacing, giving a 12dp gap below the full
                // header.
                SectionHeader(title, modifier = Modifier.padding(bottom = 4.dp))
            }
            rows()
        }
    )
}

// With a control width the content sits beside the label in a setting row; otherwise it is stacked below the label.
@Composable
fun WideRow(label: String, control: Dp? = null, height: Dp = 40.dp, content: @Composable (Modifier) -> Unit) {
    // The width modifier only applies if content passes it to its root composable.
    if (control != null) SettingRow(label, height = height, control = { content(Modifier.width(control)) })
    else Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = PolyTheme.current.typography.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Stacked content spans the full width, 6dp below the label.
        content(Modifier.fillMaxWidth())
    }
}

// Builds rows for the voice settings pane. SettingRow puts a one-line label beside any control,
// and DeviceSelect is one such control: a dropdown for the microphone or the speaker. DeviceSelect
// reads the current device from PartyVoiceSettings, lists devices from PartyAudio and passes a
// pick to onDeviceSelected. It shares its interaction source with Select, so pressing the picker
// causes a rescan.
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
        onSelect = remember(input) { { onDeviceSelected(input, it) } },
        modifier = Modifier.width(width),
        source = source,
        label = if (input) "Microphone" else "Speaker",
        valueLabel = remember { ::deviceLabelOrDefault },
    )
}

// Lays out the voice pane of the social window as a scrolling column that shows either device and
// voice settings or the soundboard, depending on the window's voice tab. One control width is
// computed from the available width and passed to every row so the controls line up. Voice
// settings show device rows first, then the shared voice options. A voice mode row is added only
// when a party is present.
// Body of the voice pane: the selected voice tab in a fading scroll column,
// with controls sized to the room left beside the labels.
@Composable
private fun BoxWithConstraintsScope.VoicePane(
    window: SocialWindowState,
    party: Party?,
    voice: State<PartyVoice.Ui>,
) {
    // Takes the available width minus both edge paddings and the label room, then caps the result
    // at ControlWidth.
    val control = (maxWidth - Edge * 2 - LabelRoom).coerceAtMost(ControlWidth)

    ScrollFade(Modifier.fillMaxSize().padding(start = Edge, top = 12.dp, end = Edge), 28.dp) {
        when (window.voiceTab) {
            VoiceTab.Settings -> VoiceSettings(party, voice.value, control = control)
            VoiceTab.Soundboard -> SoundboardSettings(control)
        }
        // The padding above sets only start, top and end, so this spacer adds the bottom gap.
        Spacer(Modifier.height(Edge))
    }
}

@Composable
private fun VoiceSettings(party: Party?, voice: PartyVoice.Ui, control: Dp) {
    Section("Devices") {
        SettingRow("Microphone") { DeviceSelect(input = true, width = control) }
        SettingRow("Microphone volume") { VolumeControl(input = true, width = control) }
        SettingRow("Speaker") { DeviceSelect(input = false, width = control) }
        SettingRow("Speaker volume") { VolumeControl(input = false, width = control) }
    }
    VoiceOptions(voice, control) {
        // ModeControl needs a party, so outside a party the mode row is left out.
        if (party != null) {
            SettingRow("Voice mode") { ModeControl(party, width = control) }
        }
    }
}

// The device volume and the party voice mode controls (from VoicePaneKt).
/** Microphone or playback volume, sized to the given width and the shared control height. */
@Composable
private fun VolumeControl(input: Boolean, width: Dp) {
    DeviceVolume(input, Modifier.width(width).height(ControlHeight))
}

/** The party's voice routing, narrowed to the two modes the UI offers. */
@Composable
private fun ModeControl(party: Party, width: Dp) {
    // Remembered so recomposition reuses the same tab list instead of rebuilding it.
    val tabs = remember {
        listOf(TabItem(PartyVoiceMode.Party, "Everyone"), TabItem(PartyVoiceMode.Proximity, "Proximity"))
    }
    // Any voice mode other than Proximity shows as Everyone, so the selection always matches one
    // of the two tabs.
    val mode = if (party.settings.voiceMode == PartyVoiceMode.Proximity) {
        PartyVoiceMode.Proximity
    } else {
        PartyVoiceMode.Party
    }
    TabRow(
        tabs,
        mode,
        { selected -> PartyRepository.setVoiceMode(selected) },
        Modifier.width(width),
        TabStyle.Segmented,
        // Only the party leader may change the voice mode.
        enabled = PartyRepository.isLeader(party),
    )
}

// Device and voice mode choices handed on to PartyVoiceSettings and PartyRepository, and their labels.
@Composable
private fun wideRowContent(content: @Composable (Modifier) -> Unit, control: Dp) {
    content(Modifier.width(control))
}
private fun onDeviceSelected(input: Boolean, option: String) {
    // The input flag chooses which setting receives the option, so one callback can serve both
    // device pickers.
    if (input) PartyVoiceSettings.setInputDevice(option) else PartyVoiceSettings.setOutputDevice(option)
}
private fun deviceLabelOrDefault(it: String) =
    PartyAudio.deviceLabel(it).ifBlank { "Default" }
private fun onVoiceModeSelected(it: PartyVoiceMode) {
    PartyRepository.setVoiceMode(it)
}
private fun inputModeLabel(it: VoiceInputMode) =
    when (it) {
        VoiceInputMode.VOICE_ACTIVITY -> "Voice activity"
        VoiceInputMode.PUSH_TO_TALK -> "Push to talk"
        VoiceInputMode.PUSH_TO_MUTE -> "Push to mute"
    }

// Dispose handler that switches PartyVoice's mic test off when the voice pane leaves composition.
private class VoicePaneOnDispose : DisposableEffectResult {
    override fun dispose() {
        PartyVoice.setMicTest(false)
    }
}
