package org.melmevik.polyplus.client.gui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.stats.StatsReport

private val HeroHeight = 158.dp

/** Top sheet of the stats page: the header, a row with the total figure, the week figure and the day bars, then the supporting figures. */
@Composable
private fun HeroSheet(report: StatsReport, onBack: () -> Unit, modifier: Modifier) {
    Column(
        modifier = modifier.panel().padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageHeader(onBack)
        // HeroHeight bounds the row, so every child, the divider included, measures against one
        // 158 dp height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(HeroHeight),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The weight hands the total figure the width the fixed children leave: 190 + 310 dp
            // plus three 28 dp gaps is 584 dp, so it gets the row width less 584 dp and the
            // divider.
            TotalFigure(report, Modifier.weight(1f))
            Divider(vertical = true)
            WeekFigure(report, Modifier.width(190.dp))
            WeekBars(report.days, Modifier.width(310.dp))
        }
        SupportingFigures(report)
    }
}
