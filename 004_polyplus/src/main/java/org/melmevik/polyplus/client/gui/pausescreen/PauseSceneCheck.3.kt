package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.lobby.LobbySpotState

// Score ring beside the title row (label and profile tag) and the verdict row.
@Composable
private fun Header(shown: LobbySpotState.Done?, verdict: Verdict) {
    // This is null when no state is shown, and the ring gets it as is.
    val total = shown?.report?.breakdown?.total
    // The same tone colours the ring, the saved glyph and the verdict text.
    val tone = toneColor(verdict.tone)
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ScoreRing(total, tone)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight makes the title take only the space left over, so a long title is cut
                // off with an ellipsis and the profile tag keeps its room.
                Text(
                    "Scene check",
                    modifier = Modifier.weight(1f),
                    style = OneConfigTheme.current.typography.label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                shown?.let { ProfileTag(it.report.profile.label) }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Comparing to true covers the null case, so the glyph shows only when a state is
                // shown and it is saved.
                if (shown?.saved == true) {
                    PauseGlyph(asset("check-circle"), tone, 13.dp)
                }
                // Neutral verdicts use the muted text colour; other verdicts use their tone
                // colour.
                Text(
                    verdict.text,
                    modifier = Modifier.weight(1f),
                    color = if (verdict.tone == Tone.NEUTRAL) OneConfigTheme.current.mutedText else tone,
                    style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
                )
            }
        }
    }
}
