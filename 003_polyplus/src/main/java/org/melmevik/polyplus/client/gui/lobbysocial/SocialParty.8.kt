package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ConfirmPromptHost
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.party.PartyAudio
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings

@Composable
fun PartyDialogs() {
    // Collected as state so the notice dialog opens or closes whenever the voice state changes.
    val voice by PartyVoice.ui.collectAsState()
    if (voice.noticeOpen) VoiceNoticeDialog()
    ConfirmLeaveDialog()
    LeaveWorldDialog()
    PartySceneConsent()
    org.melmevik.polyplus.client.gui.ConfirmPromptHost()
}

@Composable
private fun DevicePicker(input: Boolean, onBack: () -> Unit) {
    Label(if (input) "Microphone" else "Speaker", fontSize = 12.sp, color = mutedText, fontWeight = FontWeight.Medium)
    DeviceOptions(input, onBack)
    TextButton("Back", Modifier.fillMaxWidth().height(38.dp), onBack)
}

@Composable
fun DeviceOptions(input: Boolean, onPicked: () -> Unit) {
    // The device list is read once for each value of input and kept across recompositions, so
    // devices added or removed while the picker is open do not show up until input changes or the
    // picker leaves composition.
    val options = remember(input) { if (input) PartyAudio.inputDevices() else PartyAudio.outputDevices() }
    // The current device is read on every recomposition and matched against entries by equality,
    // so if it is not in the list, no entry shows as selected.
    val current = if (input) PartyVoiceSettings.inputDevice() else PartyVoiceSettings.outputDevice()
    ScrollFade(
        modifier = Modifier,
        fadeStart = 2.dp,
        fadeDistance = 260.dp,
        background = OneConfigTheme.current.pageBackground,
    ) {
        options.forEach { device ->
            val selected = device == current
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    modifier = Modifier.weight(1f).height(24.dp)
                        .clickable {
                            // The choice is stored before onPicked runs, so a caller that closes
                            // the picker on pick has already saved it.
                            if (input) PartyVoiceSettings.setInputDevice(device) else PartyVoiceSettings.setOutputDevice(device)
                            onPicked()
                        },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This draws a radio mark. The 99dp corner radius is larger than half of 12dp,
                    // so both boxes are circles, and the 2dp padding leaves an 8dp inner dot.
                    Box(
                        Modifier
                            .size(12.dp)
                            .clip(RoundedCornerShape(99.dp))
                            .border(1.5.dp, Color.White, RoundedCornerShape(99.dp))
                            .padding(2.dp)
                    ) {
                        Box(
                            Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(99.dp))
                                .background(if (selected) Color.White else Color.Transparent)
                        )
                    }
                    Label(text = device, fontSize = 13.sp, color = Color.White, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
