package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.melmevik.oneconfig.api.ui.v1.components.ProgressBar
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.lobby.LobbySceneScore

// --- Layout constants ---

private val METER_HEIGHT = 6.dp

/**
 * A weak category is drawn in the primary text colour at medium weight, with a warning-coloured
 * bar.
 */
@Composable
private fun RowScope.Meter(category: LobbySceneScore.Category, weak: Boolean) {
    // Weight 1 gives every meter in the same row an equal share of the width.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Only the label takes weight, so the score keeps its natural width and a long label
            // is cut with an ellipsis instead.
            Text(
                text = category.label,
                modifier = Modifier.weight(1f),
                color = if (weak) socialTextPrimary else OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.caption.copy(
                    fontWeight = if (weak) FontWeight.Medium else FontWeight.Normal
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            // Both values are rounded for display only, so 7.5 of 10 shows as "8/10" while the bar
            // still uses the exact share; a NaN value makes roundToInt throw.
            Text(
                text = "${category.points.roundToInt()}/${category.max.roundToInt()}",
                style = OneConfigTheme.current.typography.caption.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        ProgressBar(
            progress = share(category).toFloat(),
            progressColor = if (weak) OneConfigTheme.current.warning else OneConfigTheme.accent,
            borderColor = socialBorderColor,
            height = METER_HEIGHT,
        )
    }
}
