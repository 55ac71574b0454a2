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

/** Selector for the voice input mode. */
@Composable
private fun InputControl(mode: VoiceInputMode, modifier: Modifier, onSelect: (VoiceInputMode) -> Unit) {
    // Offers every VoiceInputMode constant in declaration order, labelled by its raw enum name.
    Select(mode, VoiceInputMode.entries, onSelect, modifier, toText = { it.name }, accessibilityName = "Input mode")
}
