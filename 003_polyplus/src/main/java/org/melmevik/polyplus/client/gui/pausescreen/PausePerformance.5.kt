package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.polyplus.client.gui.getMutedText
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.popup

private val PANEL_WIDTH: Dp = 226.dp

/**
 * The spark performance metrics panel: a header, frame, server and CPU sections,
 * and a hint line about spark's tools.
 */
@Composable
private fun PerfPanel(view: PerfView) {
    // Padding comes after width, so the 226dp includes it and leaves 198dp of content width.
    Column(
        modifier = Modifier
            .width(PANEL_WIDTH)
            .popup()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight lets the title take the spare width, pushing "spark" to the right edge.
            Label("Performance", fontSize = 13.sp, weight = FontWeight.Medium, modifier = Modifier.weight(1f))
            Label("spark", fontSize = 11.sp, color = getMutedText())
        }

        PanelSection("Frame") {
            // toInt truncates rather than rounds, so 59.9 FPS shows as "59".
            MetricRow("FPS", view.fps?.toInt()?.toString())
            // format uses the default locale, so the decimal separator can be a comma.
            MetricRow("Frame time", view.frameTimeMs?.let { "%.1f ms".format(it) })
            MetricRow("Ping", view.pingMs?.let { "$it ms" })
        }

        // The server section is only shown in singleplayer.
        if (view.singleplayer) {
            PanelSection("Server") {
                MetricRow("TPS (1m)", view.stats?.tps?.let { "%.1f".format(it) })
                MetricRow("MSPT (1m)", view.stats?.mspt?.let { "%.1f ms".format(it) })
            }
        }

        val proc = view.stats?.cpuProcess
        val system = view.stats?.cpuSystem
        // The CPU section is hidden only when both values are null. If just one is known, the
        // section still shows with the other row given null.
        if (proc != null || system != null) {
            PanelSection("CPU") {
                // Spark's CPU values are fractions, scaled to a whole percentage here, so 0.237
                // shows as "24%". The "%%" prints a literal percent sign.
                MetricRow("Process", proc?.let { "%.0f%%".format(it * 100) })
                MetricRow("System", system?.let { "%.0f%%".format(it * 100) })
            }
        }

        Hairline()
        Label(
            if (view.profiling) "spark is profiling. Click for options." else "Click for spark tools",
            fontSize = 11.sp,
            color = getMutedText(),
        )
    }
}
