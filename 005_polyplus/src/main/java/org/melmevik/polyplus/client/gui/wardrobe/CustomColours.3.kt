/*
 * Draws the wardrobe's custom-colour chip with a striped swatch previewing each recolor slot. Both
 * read shared state from one CustomColours object: editing picks draft or stored colours, and
 * saving disables the chip and relabels it.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.Chip
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors

/**
 * The wardrobe's "Custom" colour chip: clicking it opens the colour editor unless it is already open.
 */
@Composable
fun CustomColoursChip(colours: CustomColours) {
    // The click handler is remembered per colours instance, so recomposition reuses it rather than
    // building a new lambda.
    Chip(
        label = if (colours.saving) "Saving..." else "Custom",
        selected = colours.selected,
        onClick = remember(colours) { { if (!colours.editing) colours.open() } },
        enabled = !colours.saving,
        size = ControlSize.Compact,
        leading = { CustomSwatchStripes(colours) },
        trailing = null,
    )
}

/** A vertical stack of one stripe per recolor slot: its custom colour if set, else the palette default. */
@Composable
private fun CustomSwatchStripes(colours: CustomColours) {
    CosmeticColors.revision // read so the chip recomposes when the colours change
    // While editing, unsaved draft colours show; otherwise stored colours, where null becomes an
    // empty map so every slot falls back to the default.
    val shown = if (colours.editing) colours.draft else colours.stored().orEmpty()
    // Stripes follow the palette's customizable slot order, one per slot.
    val stripes = colours.palette.customizable.map { slot ->
        shown[slot.id] ?: colours.palette.baseColor(slot, colours.colorway)
    }
    Box(
        modifier = Modifier
            .size(13.dp, 20.dp)
            .clip(PolyTheme.shape(4.dp))
            .background(PolyTheme.current.chipBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(Modifier.fillMaxSize()) {
            // Equal weights split the 20dp height evenly, so three slots give stripes of about
            // 6.67dp each.
            stripes.forEach { rgb -> Box(Modifier.fillMaxWidth().weight(1f).background(opaque(rgb))) }
        }
    }
}
