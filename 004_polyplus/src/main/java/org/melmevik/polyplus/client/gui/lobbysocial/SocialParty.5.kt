package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.melmevik.oneconfig.api.ui.v1.components.ChipDefaults
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TabRow
import org.melmevik.oneconfig.api.ui.v1.components.TabStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.party.PartyRepository

@Composable fun VoiceModeChips(party: Party) {
    // Read once per composition; the select handler checks this captured value rather than asking
    // again on click.
    val leader = PartyRepository.isLeader(party)
    val modes = listOf(
        TabItem(PartyVoiceMode.Party, "Everyone"),
        TabItem(PartyVoiceMode.Proximity, "Proximity"),
    )
    // Any voice mode other than Proximity shows as Everyone, so exactly one of the two chips is
    // always selected.
    val selected = if (party.settings.voiceMode == PartyVoiceMode.Proximity) PartyVoiceMode.Proximity else PartyVoiceMode.Party
    TabRow(items = modes, selected = selected, onSelect = { mode ->
        // Only the party leader may change the voice mode
        if (!leader) return@TabRow
        CoroutineScope(PolyCoroutineScope.SupervisorIO).launch { PartyActor.setVoiceMode(mode) }
    }, style = TabStyle.Chips, size = ChipDefaults.size, enabled = false,)
}

/**
 * Headings stay on one line and end in an ellipsis when too long.
 */
@Composable private fun PartyMenuHeading(text: String) {
    Text(text = text, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,)
}
