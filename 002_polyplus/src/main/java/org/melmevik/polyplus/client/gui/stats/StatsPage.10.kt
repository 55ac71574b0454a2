package org.melmevik.polyplus.client.gui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.stats.DayPlay
import org.melmevik.polyplus.client.stats.VanillaStat

@Composable
private fun TotalLine(row: TotalRow) {
    // The fixed 44dp height keeps every row the same size whether or not a detail line is shown.
    Row(
        Modifier.fillMaxWidth().height(44.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the label column all width left after the value, so long labels are cut
        // with an ellipsis instead of pushing the value off the row.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                row.label,
                style = OneConfigTheme.current.typography.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            // Rows without a detail show only the label.
            row.detail?.let { detail ->
                Text(
                    detail,
                    color = OneConfigTheme.current.mutedText,
                    style = OneConfigTheme.current.typography.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
        Text(
            row.value,
            style = OneConfigTheme.current.typography.body.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

// Zero counts give no row, so they are left out of the totals.
private fun countRow(label: String, value: Long, detail: String? = null): TotalRow? =
    if (value > 0L) TotalRow(label, formatCount(value), detail) else null

/**
 * A stat missing from the map counts as zero, so it gives no row, just like an explicit zero.
 */
private fun statRow(totals: Map<VanillaStat, Long>, label: String, stat: VanillaStat): TotalRow? =
    countRow(label, totals[stat] ?: 0L)

@Composable
private fun RowScope.PanelHeaderContent(onBack: () -> Unit) {
    BackButton(onBack)
}

private fun SemanticsPropertyReceiver.describeDay(day: DayPlay) {
    // Screen readers hear the day's label and its play time joined by ": ".
    contentDescription = day.label + ": " + formatDuration(day.millis)
}
