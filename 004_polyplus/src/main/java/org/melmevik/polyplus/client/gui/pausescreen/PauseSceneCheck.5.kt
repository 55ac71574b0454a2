package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.lobby.LobbySceneScore

/**
 * Shows a meter for each category of the breakdown, a note when the distance to the best spot costs
 * points, and tips for the weakest categories.
 */
@Composable
private fun Categories(breakdown: LobbySceneScore.Breakdown) {
    // Computed once so the highlighted meters and the tips list the same categories.
    val weak = weakest(breakdown)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Two meters per row; a lone meter in the last row is padded with a spacer.
        breakdown.categories.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                pair.forEach { category ->
                    Meter(category, category in weak)
                }
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        // The distance cost is shown as a share of the maximum, scaled to 100 and rounded: a cost
        // of 1.2 against a maximum of 20 gives 6 points. A maximum of zero or below yields 0,
        // since the division would give NaN or infinity.
        val distance = if (breakdown.max > 0.0) {
            (breakdown.distanceCost / breakdown.max * 100).roundToInt()
        } else {
            0
        }
        // Costs under 5 points get no note.
        if (distance >= 5) {
            Footnote(text = "The best spot is a few steps from you, which costs $distance points")
        }
    }
    // With no weak category, the heading is dropped too.
    if (weak.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(
                text = "Ways to score higher",
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.caption.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            weak.map { Tip(tipFor(it), gain(it, breakdown)) }.forEach { TipRow(it) }
        }
    }
}
