package org.melmevik.polyplus.client.gui.stats

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ProgressBar
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.stats.DayPlay

private val WeekBarHeight = 72.dp
private val DayBarWidth = 18.dp

/**
 * Renders each day as a vertical bar scaled to the busiest day; days with little or no logged
 * playtime still show a faint stub. Each day's bar and label form one merged accessibility node.
 */
@Composable
private fun WeekBars(days: List<DayPlay>, modifier: Modifier) {
    // maxOf throws on an empty list, so at least one day is required. Clamping the peak to 1 ms
    // keeps the division finite when every day logged zero.
    val max = days.maxOf { it.millis }.coerceAtLeast(1L)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Each bar's fraction is its share of the busiest day, floored at 0.03. With a 120-minute
        // peak, a 30-minute day fills 0.25 and a zero day still draws a 3% stub.
        days.forEach { day ->
            val fraction = (day.millis.toFloat() / max).coerceAtLeast(0.03f)
            Column(
                modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = day.label },
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                DayBar(day, fraction)
                Text(
                    text = day.label,
                    modifier = Modifier,
                    color = if (day.today) OneConfigTheme.current.textColor else OneConfigTheme.current.mutedText,
                    style = OneConfigTheme.current.typography.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    false,
                )
            }
        }
    }
}

/** A single weekday bar; today's is drawn in the accent color so it stands out. */
@Composable
private fun DayBar(day: DayPlay, share: Float) {
    val fill = if (day.today) OneConfigTheme.accent else OneConfigTheme.accent.copy(alpha = 0.55f)
    // The height argument gets DayBarWidth because with vertical direction it spans across the
    // bar. The bar's length comes from WeekBarHeight on the modifier.
    ProgressBar(
        progress = share,
        modifier = Modifier.height(WeekBarHeight),
        foregroundColor = fill,
        backgroundColor = OneConfigTheme.current.componentBackground.copy(alpha = 0.5f),
        height = DayBarWidth,
        direction = Orientation.Vertical,
    )
}
