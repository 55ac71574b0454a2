/*
 * Builds the voice controls for the game social pane: device volume sliders, a segmented row
 * choosing how party voice is routed, and a dropdown choosing how voice input is triggered.
 * Routing changes are handed to PartyRepository, while the highlighted tab is always recomputed
 * from the party's settings.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.Select
import org.melmevik.design.ui.components.TabItem
import org.melmevik.design.ui.components.TabRow
import org.melmevik.design.ui.components.TabStyle
import org.melmevik.polyplus.client.gui.lobbysocial.DeviceVolume
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.VoiceInputMode

/**
 * Height shared by every volume control so they line up.
 */
private val ControlHeight = 0.dp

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

/** Selector for the voice input mode. */
@Composable
private fun InputControl(mode: VoiceInputMode, modifier: Modifier, onSelect: (VoiceInputMode) -> Unit) {
    // Offers every VoiceInputMode constant in declaration order, labelled by its raw enum name.
    Select(mode, VoiceInputMode.entries, onSelect, modifier, toText = { it.name }, accessibilityName = "Input mode")
}
