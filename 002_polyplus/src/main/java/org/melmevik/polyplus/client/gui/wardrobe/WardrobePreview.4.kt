package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Chip
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.CosmeticSwatches
import org.melmevik.polyplus.client.cosmetics.SwatchArt

/**
 * This caps each chip's width so one long variant name can't take a whole row.
 */
private val MAX_CHIP_WIDTH = 180.dp
private val MAX_CHIP_HEIGHT = 100.dp

/** Labelled chip picker for a cosmetic's variants. */
@Composable
public fun VariantPicker(
    variants: List<CosmeticVariantUi>,
    selectedVariantId: Int?,
    onSelect: (Int) -> Unit,
    ownedVariantIds: Set<Int>? = emptySet(),
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Variant", color = OneConfigTheme.current.textColorSecondary, style = OneConfigTheme.current.typography.small)
        VariantChips(variants, selectedVariantId, onSelect, ownedVariantIds)
    }
}

/** Variant chips that wrap into rows and scroll once they grow past [MAX_CHIP_HEIGHT]. */
@Composable
public fun VariantChips(
    variants: List<CosmeticVariantUi>,
    selectedVariantId: Int?,
    onSelect: (Int) -> Unit,
    ownedVariantIds: Set<Int>? = emptySet(),
) {
    val scroll = rememberScrollState()
    // Rows wrap freely until they reach 100dp in height. Past that the content scrolls instead of
    // growing the picker.
    ScrollContainer(scroll, Modifier.fillMaxWidth().heightIn(max = MAX_CHIP_HEIGHT)) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // ownedVariantIds of null turns dimming off. The default empty set dims every chip,
            // because no id is in it.
            variants.forEach { v ->
                VariantChip(v, v.id == selectedVariantId, ownedVariantIds != null && v.id !in ownedVariantIds) { onSelect(v.id) }
            }
        }
    }
}

@Composable
private fun VariantChip(
    variant: CosmeticVariantUi,
    selected: Boolean,
    dimmed: Boolean,
    onClick: () -> Unit,
) {
    val theme = OneConfigTheme.current
    // Keyed on the swatch version so the chip picks up the art once it has been loaded.
    val swatchVersion = CosmeticSwatches.version
    val art = remember(variant.artId, swatchVersion) { CosmeticSwatches.get(variant.artId) }
    // Dimmed chips are drawn at the theme's disabled alpha. All others are drawn fully opaque.
    val dimAlpha = if (dimmed) theme.disabledAlpha else 1f
    // Remembering the lambda keeps the same instance across recompositions, so the graphicsLayer
    // modifier is rebuilt only when dimAlpha changes.
    val dimLayer: GraphicsLayerScope.() -> Unit = remember(dimAlpha) { { alpha = dimAlpha } }
    Chip(
        selected = selected,
        onClick = onClick,
        label = variant.name,
        size = ControlSize.Compact,
        modifier = Modifier
            .widthIn(max = MAX_CHIP_WIDTH)
            .graphicsLayer(dimLayer),
        leadingIcon = {
            if (art is SwatchArt.Image) {
                Image(
                    bitmap = art.bitmap,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp).clip(theme.shapes.micro),
                )
            } else {
                // Without Image or Tint art, for example before the swatch has loaded, the tint
                // falls back to the outline colour, so the chip shows a plain outlined square.
                val tint = if (art is SwatchArt.Tint) Color(art.color) else theme.outline
                Box(Modifier.size(14.dp), contentAlignment = Alignment.Center) {
                    Box(
                        Modifier.matchParentSize().clip(theme.shapes.micro).background(theme.outline)
                            .border(1.dp, tint, theme.shapes.micro),
                    )
                    // The 3dp padding on each side of the 14dp parent leaves an 8dp tinted square
                    // inside the outline-filled frame.
                    Box(Modifier.padding(3.dp).matchParentSize().clip(theme.shapes.micro).background(tint))
                }
            }
        },
    )
}
