package org.melmevik.polyplus.client.gui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ProgressBar
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.stats.StatsReport
import org.melmevik.polyplus.client.stats.VanillaStat

// Declared elsewhere in this file and used here:
// private fun totalRowCount(label: String, value: Long, detail: String? = null): TotalRow
// private fun totalRowStat(totals: Map<VanillaStat, Long>, label: String, stat: VanillaStat): TotalRow
// private fun ColumnScope.totalsSheetRows(rows: List<TotalRow>)

@Composable
private fun ShareBar(share: Float) {
    ProgressBar(share)
}

@Composable
private fun TotalsSheet(report: StatsReport, modifier: Modifier) {
    val rows = totalRows(report)
    if (rows.isEmpty()) {
        EmptyState(
            "No world stats yet",
            panel(modifier),
            "Blocks mined, mobs killed and more come from your singleplayer worlds.",
        )
        return
    }
    // Padding comes after panel(modifier), so it insets the content inside the panel.
    Column(
        modifier = panel(modifier).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        PanelTitle("Totals")
        // weight(1f) gives the scrolling rows the column height left under the title.
        ScrollFade(Modifier.fillMaxWidth().weight(1f), 0.dp) {
            totalsSheetRows(rows)
        }
    }
}

// Builds the totals rows, skipping absent ones and keeping at most eight.
private fun totalRows(report: StatsReport): List<TotalRow> {
    val t = report.totals
    // Order matters because take(8) keeps the first eight entries. With all ten rows present,
    // "Animals bred" and "Players killed" are dropped. Only the walking row can be null, so
    // without it only "Players killed" is lost.
    return listOfNotNull(
        totalRowCount("Blocks mined", report.blocksMined, report.topMined?.let { "Mostly $it" }),
        totalRowCount("Mobs killed", t[VanillaStat.MobKills] ?: 0, report.topKilled?.let { "Mostly $it" }),
        totalRowStat(t, "Deaths", VanillaStat.Deaths),
        t[VanillaStat.WalkedCm]?.takeIf { it > 0 }?.let { TotalRow("Distance walked", formatDistance(it)) },
        totalRowCount("Items crafted", report.itemsCrafted),
        totalRowStat(t, "Jumps", VanillaStat.Jumps),
        totalRowStat(t, "Fish caught", VanillaStat.FishCaught),
        totalRowStat(t, "Villager trades", VanillaStat.VillagerTrades),
        totalRowStat(t, "Animals bred", VanillaStat.AnimalsBred),
        totalRowStat(t, "Players killed", VanillaStat.PlayerKills),
    ).take(8)
}
