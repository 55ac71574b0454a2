/*
 * Lays out the voice pane of the social window as a scrolling column that shows either device and
 * voice settings or the soundboard, depending on the window's voice tab. One control width is
 * computed from the available width and passed to every row so the controls line up. Voice
 * settings show device rows first, then the shared voice options. A voice mode row is added only
 * when a party is present.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings
import org.melmevik.polyplus.client.party.VoiceInputMode

// Input mode picker; a choice updates the pane's state and is saved to the voice settings.
@Composable
private fun voiceOptionsInputControl(inputMode: MutableState<VoiceInputMode>, modifier: Modifier) {
    val mode = inputMode.value
    // Because remember has no keys, one lambda is kept across recompositions, so InputControl
    // always receives the same onSelect.
    val select = remember {
        { next: VoiceInputMode ->
            inputMode.value = next
            PartyVoiceSettings.inputMode = next
        }
    }
    InputControl(mode = mode, modifier = modifier, onSelect = select)
}
