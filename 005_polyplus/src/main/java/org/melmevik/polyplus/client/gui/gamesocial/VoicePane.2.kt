/*
 * Builds shared pieces of the game social voice pane in Compose. A status line is picked from
 * voice availability, party membership and connection state. Section stacks a title over
 * caller-supplied rows, and WideRow lays out a labelled control. The caller owns each content slot
 * and must apply the Modifier it is handed for the width to take effect.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.SectionHeader
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyVoiceSettings

/**
 * Checks run in priority order, so the availability message hides every other state. With no party
 * and voice unavailable, the result is "Voice isn't available here". The inVoice flag only matters
 * once a party exists.
 */
private fun voiceStatus(party: Party?, inVoice: Boolean): String = when {
    !PartyVoiceSettings.voiceAvailable() -> "Voice isn't available here"
    party == null -> "Join a party to use voice"
    inVoice -> "Connected"
    else -> "Not in voice"
}

@Composable
fun Section(
    title: String,
    compact: Boolean = false,
    rows: @Composable ColumnScope.() -> Unit,
) {
    // This spacing also sets the gap between the title and the first row: 4dp when compact, 8dp
    // otherwise.
    Column(
        verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp),
        content = {
            if (compact) {
                // The compact title is cut to one line with an ellipsis, so long titles never push
                // the rows down.
                Text(
                    text = title,
                    color = PolyTheme.current.mutedText,
                    style = PolyTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            } else {
                // The 4dp bottom padding adds to the 8dp spacing, giving a 12dp gap below the full
                // header.
                SectionHeader(title, modifier = Modifier.padding(bottom = 4.dp))
            }
            rows()
        }
    )
}

// With a control width the content sits beside the label in a setting row; otherwise it is stacked below the label.
@Composable
fun WideRow(label: String, control: Dp? = null, height: Dp = 40.dp, content: @Composable (Modifier) -> Unit) {
    // The width modifier only applies if content passes it to its root composable.
    if (control != null) SettingRow(label, height = height, control = { content(Modifier.width(control)) })
    else Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = PolyTheme.current.typography.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Stacked content spans the full width, 6dp below the label.
        content(Modifier.fillMaxWidth())
    }
}
