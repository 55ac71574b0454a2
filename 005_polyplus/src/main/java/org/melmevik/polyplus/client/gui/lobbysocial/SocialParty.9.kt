/*
 * Builds the party menu's voice settings page, its audio device picker and the host for the
 * party's modal dialogs. VoiceMenuPage reads the PartyVoice.ui state, runs a setup effect that is
 * undone when the page leaves the composition, and draws its content inside PartyMenuPanel.
 * DevicePicker reuses the same heading, list and Back button layout, with the device list coming
 * from DeviceOptions.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.party.PartyAudio
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings

// Height of the scrolling area in a party menu panel.
private val PanelMenuHeight = SocialPartyLayout.PanelMenuHeight

// ─────────────────────────────────────────────────────────────────────────────
// Voice settings
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun VoiceMenuPage(onBack: () -> Unit) {
    val voice = PartyVoice.ui.collectAsState()
    // Keyed on Unit, so the effect runs once when the page appears and is disposed only when the
    // page leaves, not on recomposition.
    DisposableEffect(Unit) {
        voiceMenuPageEffect(this)
    }
    PartyMenuPanel("Voice settings", onBack) {
        // The panel's ColumnScope is handed on, so the content lays out in the scroll area's
        // column.
        voiceMenuPageContent(voice, this)
    }
}

@Composable
private fun PartyMenuPanel(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    PartyMenuHeading(title)
    ScrollFade(
        Modifier,
        12.dp,
        PanelMenuHeight,
        PolyTheme.current.pageBackground,
        content = content,
    )
    // Back sits outside the scroll area, so it stays visible however long the content is.
    TextButton(
        text = "Back",
        onClick = onBack,
        modifier = Modifier.Companion.fillMaxWidth(),
        size = ControlSize.Large,
    )
}

/** Choose one audio input (mic) or output (speaker) device. */
@Composable
private fun DevicePicker(input: Boolean, onBack: () -> Unit) {
    PartyMenuHeading(if (input) "Microphone" else "Speaker")
    // The same onBack is handed over as DeviceOptions' onPicked callback.
    DeviceOptions(input, onBack)
    TextButton(
        text = "Back",
        onClick = onBack,
        modifier = Modifier.Companion.fillMaxWidth(),
        size = ControlSize.Large,
    )
}

/** Scrollable list of the system's input or output devices; the list is fetched again when [input] changes. */
@Composable
fun DeviceOptions(input: Boolean, onPicked: () -> Unit) {
    // Without remember, the system's device list would be queried again on every recomposition.
    val options = remember(input) { if (input) PartyAudio.inputDevices() else PartyAudio.outputDevices() }
    // Not remembered, so each recomposition reads the latest saved choice.
    val current = if (input) PartyVoiceSettings.inputDevice() else PartyVoiceSettings.outputDevice()
    ScrollFade(
        Modifier,
        2.dp,
        260.dp,
        PolyTheme.current.pageBackground,
        content = {
            deviceOptionsContent(options, input, onPicked, current, this)
        },
    )
}

// ─────────────────────────────────────────────────────────────────────────────
// Dialog host
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Renders the party's modal dialogs (voice notice, leave confirms, scene consent).
 * The voice notice is only shown while it is open.
 */
@Composable
fun PartyDialogs() {
    // Collecting the state recomposes this host whenever the UI state changes, which is how the
    // notice appears and disappears.
    val voice = PartyVoice.ui.collectAsState()
    if (voice.value.noticeOpen) VoiceNoticeDialog()
    // Unlike the notice, these three are called with no guard here.
    ConfirmLeaveDialog()
    LeaveWorldDialog()
    PartySceneConsent()
}
