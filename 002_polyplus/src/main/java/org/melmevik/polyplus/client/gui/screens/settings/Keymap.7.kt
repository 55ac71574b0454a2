/*
 * Sizes the settings keymap from the available width, then places the chosen key blocks left to
 * right in one card and the mouse panel in a second card beside it. Both cards share one height of
 * 6.25 units minus one key gap.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface

private const val MaxUnit = 52f // dp per 1u
private const val MinUnit = 33f
private const val KeyGap = 4f // dp
private const val CasePadding = 14f // dp inside each case: keys inset this much from the outline

/**
 * Picks the first block set whose key unit still reaches [MinUnit] (or the last set), caps the
 * unit at [MaxUnit], and hands the leftover row width to the mouse panel, up to 1.2 units.
 */
@Composable
private fun BoxWithConstraintsScope.keymapBoxContent(
    layout: KeymapLayout,
    wordFit: WordFit,
    auto: Boolean,
    index: Map<String, List<KeyBindRow>>,
    mouseTargets: List<KeyTarget>,
) {
    // CasePadding is counted four times, once for each side of the two cards, so the unit is sized
    // from width the keys can actually use; for example, a maxWidth of 800dp leaves 744dp.
    val avail = maxWidth - (CasePadding * 4).dp
    val blocks = blockSets(layout)
    // The sizing lambda is remembered per avail, so it is rebuilt only when the width changes.
    val unitFor = remember(avail) { { seq: List<KeyBlock> -> unitForBlocks(avail, seq) } }
    val row = blocks.firstOrNull { unitFor(it) >= MinUnit.dp } ?: blocks.last()
    val unit = minOf(MaxUnit.dp, unitFor(row))
    val blockGap = unit * 0.6f
    // The 3.4 units are the mouse panel's minimum width; with a 40dp unit and a total width of 18,
    // this gives 856dp.
    val kbWidth = unit * (row.totalWidth() + 3.4f)
    val spare = (avail - kbWidth - blockGap).coerceAtLeast(0.dp)
    // The mouse panel gets 3.4 units plus whatever spare width remains, capped at 1.2 extra units.
    val mouseWidth = unit * 3.4f + minOf(spare, unit * 1.2f)
    // Any change of unit resets wordFit, so key labels are fitted again at the new size.
    LaunchedEffect(unit) { wordFit.reset() }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(blockGap, Alignment.CenterHorizontally),
    ) {
        Box(
            Modifier
                .themedSurface(SurfaceKind.Card)
                .padding(CasePadding.dp)
                .size(unit * row.totalWidth(), unit * 6.25f - KeyGap.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // x is measured in units, and each block advances it by its own width plus a 0.6-unit
            // gap, the same ratio as blockGap.
            var x = 0f
            for (block in row) {
                block.keys.forEach { spec ->
                    PlacedKey(spec, keymapTarget(auto, index, spec), unit, x)
                }
                x += block.width + 0.6f
            }
        }
        Box(
            Modifier
                .themedSurface(SurfaceKind.Card)
                .padding(CasePadding.dp)
                .size(mouseWidth, unit * 6.25f - KeyGap.dp),
            contentAlignment = Alignment.Center,
        ) {
            MouseBody(mouseTargets, unit)
        }
    }
}
