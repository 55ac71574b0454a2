package org.melmevik.polyplus.client.gui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.stats.StatsReport

// Value/label pairs shown under a divider; figures that are zero are left out.
@Composable
private fun SupportingFigures(report: StatsReport) {
    val figures = buildList {
        if (report.sessions > 0) add(formatCount(report.sessions) to plural(report.sessions, "session", "sessions"))
        // Sizes are converted to Long so they go through the same count and plural helpers as the
        // session count.
        if (report.worlds.size > 0) add(formatCount(report.worlds.size.toLong()) to plural(report.worlds.size.toLong(), "world played", "worlds played"))
        if (report.servers.size > 0) add(formatCount(report.servers.size.toLong()) to plural(report.servers.size.toLong(), "server played", "servers played"))
        // Guarded by the same sessions > 0 check as the count, so this never divides by zero. For
        // example, 9,000,000 ms over 4 sessions shows 2,250,000 ms per session.
        if (report.sessions > 0) add(formatDuration(report.sessionMillis / report.sessions) to "average session")
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Divider()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(30.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Figures appear left to right in the order they were added. If none remain, the
            // divider still draws above an empty row.
            for ((value, label) in figures) {
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Both texts stay on one line and end in an ellipsis rather than wrapping and
                    // growing the row's height.
                    Text(
                        text = value,
                        style = OneConfigTheme.current.typography.body.copy(
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 20.sp,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                    Text(
                        text = label,
                        color = OneConfigTheme.current.mutedText,
                        style = OneConfigTheme.current.typography.small,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                }
            }
        }
    }
}
