package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.polyplus.client.party.PartyVoiceSettings

internal fun voicePreferencesScreen(): Screen? = PolyPlusGuiFactory.create(null)

@Composable
private fun VoiceField(label: String, value: String, detail: String, onClick: () -> Unit) {
    // Only the shared SocialParty.Noop instance disables the row; any other lambda, even an empty
    // one, keeps it clickable.
    val enabled = onClick != SocialParty.Noop
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Disabled rows ignore hover.
    val activeLabel = if (enabled && hovered) t.roleFg else t.textPrimary
    TonalControlRow(modifier = Modifier.fillMaxWidth(), interactionSource = interaction, enabled = enabled, onClick = onClick) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(label, color = activeLabel, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            CompactDetail(detail)
        }
    }
}

@Composable
fun DeviceVolume(input: Boolean, modifier: Modifier = Modifier.padding(horizontal = 10.dp), label: String = "Volume", sliderWidth: Float = 130f) {
    // Keyed on input, so switching a row between input and output reloads the stored volume
    // instead of keeping the other device's percent.
    var percent by remember(input) { mutableStateOf(if (input) PartyVoiceSettings.inputVolume() else PartyVoiceSettings.outputVolume()) }
    VolumeRow(percent, modifier, label, sliderWidth, PartyVoiceSettings::saveVolumes) { value ->
        if (input) PartyVoiceSettings.setInputVolume(value) else PartyVoiceSettings.setOutputVolume(value)
        percent = value
    }
}
