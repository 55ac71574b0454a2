package org.melmevik.polyplus.client.gui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

// One ranked row: the rank number, an icon slot, the entry name with its duration,
// and a bar showing its time as a share of the peak.
@Composable
private fun RankRow(rank: Int, name: String, millis: Long, peak: Long, icon: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().height(46.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
        // A fixed right-aligned rank column keeps icons lined up across rows.
        Box(Modifier.width(20.dp), contentAlignment = Alignment.CenterEnd) {
            Text(rank.toString(), color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        icon()
        Column(Modifier.weight(1f), Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The name alone takes the leftover width and ellipsizes, so the duration text is
                // never pushed out.
                Text(name, Modifier.weight(1f), style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(millis.formatDuration(), color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Peak is floored at 1 so a zero peak never divides by zero, and the share is clamped
            // so the bar stays visible and never overruns. For example, 30000 of 120000 gives
            // 0.25, and 0 gives 0.02.
            ShareBar((millis.toFloat() / peak.coerceAtLeast(1L)).coerceIn(0.02f, 1f))
        }
    }
}
