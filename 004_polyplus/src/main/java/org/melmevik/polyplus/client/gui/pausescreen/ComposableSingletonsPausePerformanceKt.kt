/*
 * Draws the pause screen's Performance row, choosing what to show from view.profile: a running
 * spark capture, an upload in progress, or the live FPS readout. WidgetFace supplies the row frame
 * and click handling. Its content lambda passes a lit flag, which only the FPS branch reads, to
 * brighten the gauge.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.widgets.WidgetSize
import org.melmevik.polyplus.compat.SparkProfile

@Composable
/**
 * The Performance block, three states in place: the live FPS view by default, a
 * "Profiling" view with a ticking timer while a spark capture runs, and an
 * "Uploading" view while the result is sent. The row keeps its height throughout.
 */
internal fun PerformanceWidget(
    view: PerfView,
    press: () -> Unit,
    menu: Boolean,
) {
    // The row is built with WidgetSize.ROW.height and no extra modifier, and menu and press are
    // handed straight to WidgetFace.
    WidgetFace(WidgetSize.ROW.height, null, "Performance and spark tools", menu, press) { lit ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = WIDGET_INSET),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val muted = OneConfigTheme.current.mutedText
            // Running is a type check, so profile is smart-cast and its startedAt and seconds can
            // be read. Uploading is matched as a single value. Any other profile value falls
            // through to the FPS view.
            when (val profile = view.profile) {
                is SparkProfile.Running -> {
                    Box(Modifier.size(GAUGE_SIZE), contentAlignment = Alignment.Center) {
                        ProfilingDot()
                    }
                    StatLines(
                        lead = "Profiling",
                        sub = "Click for options",
                        modifier = Modifier.weight(1f),
                    )
                    // Elapsed time is worked out from the wall clock each time this composes. For
                    // example, startedAt 10_000 ms and now 75_500 ms give 65 s. The result is
                    // clamped to 0..seconds, so a clock behind the start shows 0 and an overrun
                    // shows the full length.
                    val now = System.currentTimeMillis()
                    val elapsed = ((now - profile.startedAt) / 1_000L)
                        .coerceIn(0L, profile.seconds)
                    ChipText(clock(elapsed), socialTextPrimary, FontWeight.Medium, size = MAIN_TEXT)
                }
                // This branch draws no time chip, so nothing sits to the right of the text.
                SparkProfile.Uploading -> {
                    Box(Modifier.size(GAUGE_SIZE), contentAlignment = Alignment.Center) {
                        ProfilingDot()
                    }
                    StatLines(
                        lead = "Uploading",
                        sub = "Sending the profile",
                        modifier = Modifier.weight(1f),
                    )
                }
                else -> {
                    val fps = view.fps
                    // The gauge uses the primary colour while the face is lit and the muted theme
                    // colour otherwise.
                    val color = if (lit) socialTextPrimary else muted
                    Gauge(fps, color)
                    StatLines(lead = fpsText(view), sub = frameText(view), modifier = Modifier.weight(1f))
                    // sideStat can return null, and then no third column is drawn. Otherwise its
                    // pair is split into value and label and aligned to the end.
                    sideStat(view)?.let { (value, label) ->
                        StatLines(lead = value, sub = label, textAlignment = TextAlign.End)
                    }
                }
            }
        }
    }
}
