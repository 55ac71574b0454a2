package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.compat.SparkProfile

private val CARD_TEXT = 13.sp
private val CARD_DETAIL = 12.sp

// Card row content: the Spark profiling state while a profile runs or uploads, otherwise the FPS gauge and readings.
@Composable
private fun PerformanceCardRow(
    view: PerfView,
    slots: ChipSlots,
    press: () -> Unit,
    menu: Boolean,
) {
    CardRow(hovered = menu, press = press) { lit ->
        when (val p = view.profile) {
            is SparkProfile.Running -> {
                // Dot sits in a gauge-sized box so the label lines up where it does in the FPS
                // layout.
                Box(Modifier.size(GAUGE_SIZE), contentAlignment = Alignment.Center) {
                    ProfilingDot()
                }
                ChipText("Profiling", socialTextPrimary, FontWeight.Medium, size = CARD_TEXT)
                Spacer(Modifier.weight(1f))
                // Whole seconds since the profile started, clamped to 0..p.seconds so the clock
                // never shows a negative or over-length time; for example 5,500 ms after start
                // with a 30 s profile gives 5. p.seconds must not be negative, or coerceIn throws.
                val elapsed = ((System.currentTimeMillis() - p.startedAt) / 1000L).coerceIn(0L, p.seconds)
                ChipText(clock(elapsed), mutedText, FontWeight.Normal, size = CARD_DETAIL)
            }
            SparkProfile.Uploading -> {
                Box(Modifier.size(GAUGE_SIZE), contentAlignment = Alignment.Center) {
                    ProfilingDot()
                }
                ChipText("Uploading profile", socialTextPrimary, FontWeight.Medium, size = CARD_TEXT)
            }
            else -> {
                Gauge(view.fps, tint = if (lit) socialTextPrimary else mutedText)
                // Minimum widths from slots keep columns from shifting as digit counts change.
                ChipText(fpsText(view), socialTextPrimary, FontWeight.Medium, modifier = Modifier.widthIn(min = slots.cardFps), size = CARD_TEXT)
                Spacer(Modifier.weight(1f))
                ChipText(frameText(view), mutedText, FontWeight.Normal, modifier = Modifier.widthIn(min = slots.cardFrame), align = TextAlign.End, size = CARD_DETAIL)
            }
        }
    }
}
