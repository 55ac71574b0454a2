/*
 * Builds the voice and device settings pane of the social window in Compose. VoicePane collects
 * the party and voice UI state flows and shows a header with a status line. Below it is a
 * scrolling body of labelled setting rows. The width of every control is computed once from the
 * pane's constraints and passed down, so the fields, sliders and segment rows share one
 * right-aligned column. The controls read and write PartyVoiceSettings and PartyRepository
 * directly; only the device picker's open flag and the input mode's highlight are held as local
 * Compose state.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.ranges.coerceAtMost
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialBorderWidth
import org.melmevik.polyplus.client.gui.socialDropdownBackground
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.gui.socialHoverBorder
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.VoiceButtons
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.gui.lobbysocial.DeviceOptions
import org.melmevik.polyplus.client.gui.lobbysocial.DeviceVolume
import org.melmevik.polyplus.client.gui.lobbysocial.LocalSocialLook
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.gui.lobbysocial.SectionHeading
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.party.PartyAudio
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings
import org.melmevik.polyplus.client.party.VoiceInputMode

/**
 * Horizontal padding of the header and body and top padding of the body; it is counted twice when
 * the control width is derived.
 */
private val Edge = 24.dp
private val ControlWidth = 300.dp
/**
 * Shared by the device field, the volume control and the segment track so every control in the
 * column has the same height.
 */
private val ControlHeight = 32.dp

// Setting labels take what the fixed-width controls leave; percentages sit in a fixed column so
// the volume sliders line up.
private val LabelRoom = 140.dp
/**
 * Subtracted from the control width to size the slider, e.g. a 300dp control leaves a 250dp slider
 * and 50dp for the percentage.
 */
private val PercentRoom = 50.dp
/**
 * Vertical offset of the device menu from the top of its field; against the 32dp field this leaves
 * a 2dp gap.
 */
private val MenuDrop = 34.dp

/**
 * Degrees the chevron icon is turned while the menu is closed.
 */
private const val OPEN_CHEVRON = 180f

/** The voice and device settings pane. */
@Composable
fun VoicePane(window: SocialWindowState, modifier: Modifier) {
    // Null while the player is in no party; each new value recomposes the pane.
    val current by PartyRepository.party.collectAsState()
    val voice by PartyVoice.ui.collectAsState()
    // A plain local val of the delegated state, so null checks against it can smart-cast.
    val party = current
    // Decides which side carries the exit control: a leading back button when true, a trailing
    // close icon when false, never both.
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
                Label(voiceStatus(party, voice.inVoice), 12.sp, color = mutedText)
            }

            // The voice buttons need a Party, so they appear only while in one.
            party?.let { VoiceButtons(it) }

            if (!back) IconButton(themedIcon("close"), "Close voice settings", Modifier, window::closeVoice)
        }
        PaneRule()

        // Supplies maxWidth for the control width; weight(1f) gives the body all the height left
        // under the header.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // Right-aligned controls with no width of their own shrink to content and drift
            // toward the left panel. Pin them to a width that fits, and to the pane's right edge.
            val control = (maxWidth - Edge * 2 - LabelRoom).coerceAtMost(ControlWidth)

            ScrollFade(
                Modifier.fillMaxSize().padding(start = Edge, top = Edge, end = Edge),
                fade = 28.dp,
            ) {
                Section("Devices") {
                    SettingRow("Microphone") { DeviceSelect(input = true, control) }
                    SettingRow("Microphone volume") { VolumeControl(input = true, control) }
                    SettingRow("Speaker") { DeviceSelect(input = false, control) }
                    SettingRow("Speaker volume") { VolumeControl(input = false, control) }
                }

                Section("Talking") {
                    // ModeControl needs a Party, so the voice mode row is left out when there is
                    // none.
                    party?.let { SettingRow("Voice mode") { ModeControl(it, control) } }
                    SettingRow("Input") { InputControl(control) }
                }

                Spacer(Modifier.height(Edge))
            }
        }
    }
}

/**
 * Checked in order: missing voice support wins even inside a party, then having no party, then the
 * connection flag.
 */
private fun voiceStatus(party: org.melmevik.polyplus.client.network.http.responses.Party?, inVoice: Boolean): String = when {
    !PartyVoiceSettings.voiceAvailable() -> "Voice isn't available here"
    party == null -> "Join a party to use voice"
    inVoice -> "Connected"
    else -> "Not in voice"
}

/** A heading over a run of setting rows. */
@Composable
private fun Section(title: String, rows: @Composable ColumnScope.() -> Unit) {
    // The 8dp spacing plus the heading's 4dp bottom padding puts 12dp between the heading and the
    // first row.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionHeading(title, Modifier.padding(bottom = 4.dp))
        rows()
    }
}

/** A setting row: its name on the left, its control on the right. */
@Composable
private fun SettingRow(label: String, control: @Composable () -> Unit) {
    // The label's weight(1f) takes whatever width the control leaves, which pushes the control
    // against the row's right edge.
    Row(
        Modifier.fillMaxWidth().height(40.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Label(label, 14.sp, Modifier.weight(1f))
        control()
    }
}

/**
 * The microphone / speaker picker: the current device in a field that opens a menu of devices.
 * Open, the field takes the accent colour.
 */
@Composable
private fun DeviceSelect(input: Boolean, width: Dp) {
    // Kept per picker instance, so the microphone and speaker menus open and close independently.
    var open by remember { mutableStateOf(false) }
    val (interaction, hovered) = rememberSocialHover()
    // Popup offsets are in pixels, so the dp drop is converted with the current density.
    val menuOffset = with(LocalDensity.current) { IntOffset(0, MenuDrop.roundToPx()) }
    val device = if (input) PartyVoiceSettings.inputDevice() else PartyVoiceSettings.outputDevice()
    val accent = OneConfigTheme.accent

    // Fades between colours instead of switching when the menu opens or closes.
    val background by animateColorAsState(if (open) accent else socialDropdownBackground)
    val borderColor by animateColorAsState(if (open) accent else if (hovered) socialHoverBorder else socialBorderColor)
    // Null means closed; the ?: fallbacks below then use the normal text and icon colours.
    val labelColor = if (open) OneConfigTheme.current.accentTextColor else null

    Box {
        Row(
            Modifier
                .width(width).height(ControlHeight)
                .clip(socialFieldShape).background(background)
                .border(socialBorderWidth, borderColor, socialFieldShape)
                .hoverable(interaction)
                .clickableWithSound { open = !open }
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A blank device label is shown as "Default".
            Label(
                PartyAudio.deviceLabel(device).ifBlank { "Default" },
                14.sp,
                Modifier.weight(1f),
                color = labelColor ?: socialTextPrimary,
            )
            // The icon points up; it is turned to point down while the menu is closed.
            ThemedIcon(
                "assets/polyplus/mainmenu/chevron-up.svg",
                tint = labelColor ?: mutedText,
                size = 14.dp,
                modifier = if (open) Modifier else Modifier.rotate(OPEN_CHEVRON),
            )
        }

        // The field's click toggles open, while Escape, a dismiss request and a pick all set it
        // false.
        if (open) {
            EscapeCloses { open = false }
            // Anchored at the Box's top-left and dropped by MenuDrop so it sits under the field;
            // focusable so it receives key and dismiss events.
            Popup(alignment = Alignment.TopStart, offset = menuOffset, onDismissRequest = { open = false }, properties = PopupProperties(focusable = true)) {
                // The menu takes the field's width so its edges line up with the field.
                Column(popup(Modifier.width(width)).padding(6.dp)) {
                    // Picking closes the menu; applying the choice is left to DeviceOptions.
                    DeviceOptions(input, onPick = { open = false })
                }
            }
        }
    }
}

/**
 * The volume slider beside its percentage readout. The slider claims the width the fixed readout
 * column leaves, so the two columns line up down the panel.
 */
@Composable
private fun VolumeControl(input: Boolean, width: Dp) {
    // Both controls get the same width and height as the other rows; the slider gets that width
    // less PercentRoom.
    DeviceVolume(
        input = input,
        modifier = Modifier.width(width).height(ControlHeight),
        labelWidth = null,
        sliderWidth = width - PercentRoom,
    )
}

/** A row of segment buttons, one per option. */
@Composable
private fun <T> Segments(
    options: List<Choice<T>>,
    selected: T,
    width: Dp,
    enabled: Boolean = true,
    onSelect: (T) -> Unit,
) {
    // enabled goes to both the track and each button, so a disabled row is dimmed and unclickable
    // as a whole.
    SegmentTrack(Modifier.width(width).height(ControlHeight), enabled) {
        // Each button takes an equal weight share; a button is active when its value equals the
        // selected one under ==.
        options.forEach { option ->
            SegmentButton(
                label = option.label,
                active = option.value == selected,
                modifier = Modifier.weight(1f).fillMaxHeight(),
                fontSize = 12.sp,
                enabled = enabled,
                onClick = { onSelect(option.value) },
            )
        }
    }
}

@Composable
private fun ModeControl(party: org.melmevik.polyplus.client.network.http.responses.Party, width: Dp) {
    // Remembered so the option list is built once per composition rather than on every
    // recomposition.
    val options = remember { listOf(Choice("Everyone", PartyVoiceMode.Party), Choice("Proximity", PartyVoiceMode.Proximity)) }
    // Any mode other than Proximity is shown as "Everyone", so exactly one of the two segments is
    // active.
    val mode = if (party.settings.voiceMode == PartyVoiceMode.Proximity) PartyVoiceMode.Proximity else PartyVoiceMode.Party
    // Only the party leader can change the mode; the highlight follows the party settings from the
    // repository flow, not a local copy.
    Segments(
        options, mode, width,
        enabled = PartyRepository.isLeader(party),
        onSelect = { PartyRepository.setVoiceMode(it) },
    )
}

@Composable
private fun InputControl(width: Dp) {
    val options = remember { listOf(Choice("Voice activity", VoiceInputMode.VOICE_ACTIVITY), Choice("Push to talk", VoiceInputMode.PUSH_TO_TALK)) }
    // Seeded from the saved setting; a pick updates both the local state and the setting.
    var mode by remember { mutableStateOf(PartyVoiceSettings.inputMode()) }
    // The local state moves the highlight immediately on a pick rather than waiting for the
    // setting to be read again.
    Segments(
        options, mode, width,
        onSelect = { mode = it; PartyVoiceSettings.setInputMode(it) },
    )
}
