package org.melmevik.polyplus.client.gui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.stats.StatsReport

@Composable
private fun TotalFigure(report: StatsReport, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        SectionHeader("Total playtime", padding = PaddingValues(0.dp))
        // One unwrapped line with an ellipsis keeps the 64sp figure from growing the column when
        // the duration string is long.
        Text(
            formatDuration(report.totalMillis),
            style = OneConfigTheme.current.typography.body.copy(fontSize = 64.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        // playSplit drops any part that is zero or less, so with no world or server time this line
        // is an empty string but still takes its place under the figure.
        Text(
            text = playSplit(report),
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.small,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/** Merges the world and server playtime into the total figure's breakdown line. */
private fun playSplit(report: StatsReport): String = listOf(
    report.worldMillis.takeIf { it > 0 }?.let { "${formatDuration(it)} in worlds" },
    report.serverMillis.takeIf { it > 0 }?.let { "${formatDuration(it)} on servers" },
).filterNotNull().joinToString(", ")

@Composable
private fun WeekFigure(report: StatsReport, modifier: Modifier) {
    // A zero week shows no figure at all rather than a zero duration; the caption below changes to
    // match.
    val played = report.weekMillis > 0L
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        SectionHeader("This week", padding = PaddingValues(0.dp))
        if (played) {
            Text(
                formatDuration(report.weekMillis),
                style = OneConfigTheme.current.typography.body.copy(fontSize = 36.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        // The caption is always drawn, so the header has a line beneath it even when no week
        // figure is shown.
        Text(
            text = if (played) "Last 7 days" else "Counted from now on",
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.small,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}
