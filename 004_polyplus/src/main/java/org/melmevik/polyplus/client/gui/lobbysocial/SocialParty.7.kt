package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.party.PartyAudio
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings

@Composable
private fun DevicePicker(input: Boolean, onBack: () -> Unit) {
    PartyMenuHeading(if (input) "Microphone" else "Speaker")
    // Picking a device returns to the previous menu, the same as Back.
    DeviceOptions(input = input, onPicked = onBack)
    TextButton(
        text = "Back",
        onClick = onBack,
        modifier = Modifier.fillMaxWidth(),
        size = ControlSize.Large,
    )
}

/**
 * Lists the available mics or speakers.
 */
@Composable
fun DeviceOptions(input: Boolean, onPicked: () -> Unit) {
    // The device list is fetched once per value of input and kept across recompositions, so
    // devices added later only show after input changes or this leaves composition.
    val options = remember(input) {
        if (input) PartyAudio.inputDevices() else PartyAudio.outputDevices()
    }
    // Read on every recomposition rather than remembered, so the marked device follows the saved
    // setting.
    val current = if (input) PartyVoiceSettings.inputDevice() else PartyVoiceSettings.outputDevice()

    ScrollFade(
        modifier = Modifier,
        gap = 2.dp,
        maxHeight = 260.dp,
        fadeColor = OneConfigTheme.current.pageBackground,
    ) {
        deviceOptionsContent(
            options = options,
            input = input,
            onPicked = onPicked,
            current = current,
            scope = this,
        )
    }
}

/**
 * Shows the voice notice while it is open, then the party's other dialogs.
 */
@Composable
fun PartyDialogs() {
    val voice = PartyVoice.ui.collectAsState().value
    // collectAsState recomposes this when the voice UI state changes, so the notice closes once
    // noticeOpen turns false.
    if (voice.noticeOpen) VoiceNoticeDialog()
    ConfirmLeaveDialog()
    LeaveWorldDialog()
    PartySceneConsent()
}
