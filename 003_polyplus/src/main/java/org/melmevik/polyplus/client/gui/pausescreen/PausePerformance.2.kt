package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import org.melmevik.polyplus.compat.SparkCompat
import kotlin.math.max

// Remembers the widest width laid out so far: the content may grow wider than it was laid out, but never narrower.
@Composable
private fun Modifier.growOnlyWidth(): Modifier {
    // A plain array rather than state, so updating it during layout causes no recomposition, yet
    // the value is kept across recompositions.
    val widest = remember { intArrayOf(0) }
    return this.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints.copy(minWidth = widest[0]))
        widest[0] = max(widest[0], placeable.width)
        layout(widest[0], placeable.height) { placeable.place(0, 0) }
    }
}

fun performanceShown(): Boolean = SparkCompat.installed

@Composable
fun PerformanceBarTool(screen: OneClientPauseScreen, glass: Boolean = true) {
    // Slots are remembered here so they persist while the bar recomposes.
    val slots = rememberChipSlots()
    PerfTool(screen) { view, press, menu ->
        PerformanceBar(view, slots, glass, press, menu)
    }
}

@Composable
fun PerformanceCardTool(screen: OneClientPauseScreen) {
    val slots = rememberChipSlots()
    PerfTool(screen, true) { view, press, menu ->
        PerformanceCard(view, slots, press, menu)
    }
}
