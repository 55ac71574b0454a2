package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.compat.SparkProfile

/** Diameter of the profiling dot. */
private val DOT_SIZE = 10.dp

/** A small accent-coloured dot shown while a profile is running or uploading. */
@Composable
private fun ProfilingDot() {
    val frame = rememberFrame()
    // The frame is read inside the layer block, so frame ticks redraw the dot without recomposing it.
    Box(
        modifier = Modifier
            .size(DOT_SIZE)
            .graphicsLayer { profilingDotLayer(frame, this) }
            .background(OneConfigTheme.accent, OneConfigTheme.current.circleShape),
    )
}

/** Widest rendering of [template] with each digit `0`–`9` put in place of `#`. */
private fun rememberChipSlotsWidest(
    family: FontFamily,
    density: Density,
    measurer: TextMeasurer,
    template: String,
    weight: FontWeight,
    size: Long,
): Dp {
    val style = chipStyle(family, weight, size = size)
    var widestPx = 0
    // Digits can differ in width, so every digit is tried and the result fits any number written
    // into the template.
    for (d in '0'..'9') {
        val w = measurer.measure(text = template.replace('#', d), style = style).size.width
        if (widestPx < w) widestPx = w
    }
    return with(density) { widestPx.toDp() }
}

private fun perfToolView(viewDelegate: MutableState<PerfView>): PerfView = viewDelegate.value

private fun setPerfToolView(
    viewDelegate: MutableState<PerfView>,
    view: PerfView,
) {
    viewDelegate.value = view
}

private fun perfToolMenu(menuDelegate: MutableState<Boolean>): Boolean = menuDelegate.value

private fun setPerfToolMenu(
    menuDelegate: MutableState<Boolean>,
    menu: Boolean,
) {
    menuDelegate.value = menu
}

private fun profilingDotFrame(frame: State<Long>): Long = frame.value

/** Lets a chip's width grow but never shrink below its widest measurement so far. The width box is in px. */
@Composable
private fun Modifier.growOnlyWidth(): Modifier {
    // A plain array rather than State, so writing to it during layout does not trigger
    // recomposition, and remember keeps the widest width across recompositions.
    val widestPx = remember { IntArray(1) }
    return this.layout { measurable, constraints ->
        val target =
            widestPx[0]
                .coerceAtMost(constraints.maxWidth)
                .coerceAtLeast(constraints.minWidth)
        // Raising minWidth to the widest width seen keeps the chip from shrinking when its text
        // gets shorter.
        val p = measurable.measure(constraints.copy(minWidth = target))
        // Only grows: a narrower measurement leaves the stored width unchanged.
        widestPx[0] = maxOf(widestPx[0], p.width)
        layout(p.width, p.height) { p.place(0, 0) }
    }
}

/** The performance bar tile: profiling status while Spark runs or uploads, fps and frame text otherwise. */
@Composable
private fun PerformanceBarToolBody(
    barGlass: Boolean,
    slots: ChipSlots,
    perfView: PerfView,
    onPress: () -> Unit,
    menuMode: Boolean,
) {
    BarTile(Modifier.growOnlyWidth(), menuMode = menuMode, onPress = onPress, glass = barGlass) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val profile = perfView.profile
            when (profile) {
                is SparkProfile.Running -> {
                    ProfilingDot()
                    // Whole seconds since the start, clamped to 0..seconds so a clock behind
                    // startedAt or an overrun never shows a negative or over-length time. For
                    // example, 5500 ms gives 5.
                    val elapsed = ((System.currentTimeMillis() - profile.startedAt) / 1000L).coerceIn(0L, profile.seconds)
                    BarLines("Profiling", clock(elapsed), slots.barStatus, slots.barFrame)
                }
                SparkProfile.Uploading -> {
                    ProfilingDot()
                    BarLines("Uploading", "to spark", slots.barStatus, slots.barFrame)
                }
                else -> BarLines(fpsText(perfView), frameText(perfView), slots.barFps, slots.barFrame)
            }
        }
    }
}
