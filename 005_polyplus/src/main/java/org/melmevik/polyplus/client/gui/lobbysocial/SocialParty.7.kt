/*
 * Renders two party-menu widgets: a chip-style tab row for the party's voice mode and a muted
 * one-line heading. The tab row reads the current mode from the given party and sends a selection
 * to PartyRepository only when the viewer leads the party.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.design.ui.components.ChipDefaults
import org.melmevik.design.ui.components.TabItem
import org.melmevik.design.ui.components.TabRow
import org.melmevik.design.ui.components.TabStyle
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.party.PartyRepository

@Composable
fun VoiceModeChips(party: Party) {
    // The selection callback below is remembered with this value as its key, so it is rebuilt only
    // when leadership changes.
    val isLeader = PartyRepository.isLeader(party)
    TabRow(
        tabs = listOf(
            TabItem(PartyVoiceMode.Party, "Everyone"),
            TabItem(PartyVoiceMode.Proximity, "Proximity")
        ),
        // Any mode other than proximity is shown as "Everyone"
        selected = if (party.settings.voiceMode == PartyVoiceMode.Proximity) {
            PartyVoiceMode.Proximity
        } else {
            PartyVoiceMode.Party
        },
        onSelected = remember(isLeader) {
            { mode: PartyVoiceMode ->
                if (isLeader) {
                    // A click from a non-leader is ignored, and the highlighted chip always comes
                    // from party.settings rather than from the click.
                    PartyRepository.setVoiceMode(mode)
                }
            }
        },
        style = TabStyle.Chips,
        size = ChipDefaults.size,
        enabled = false
    )
}

@Composable
private fun PartyMenuHeading(text: String) {
    // Long headings are cut to one row with an ellipsis instead of wrapping.
    Text(
        text = text,
        color = PolyTheme.current.mutedText,
        style = PolyTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false
    )
}
