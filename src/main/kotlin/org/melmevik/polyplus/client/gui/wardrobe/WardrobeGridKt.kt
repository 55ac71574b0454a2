/*
 * Renders a scrollable column of cosmetic variant swatches and reports the clicked variant's id to
 * the caller. VariantSwatches gives each variant an art key and a selected flag, then hands both
 * to VariantSwatch. VariantSwatch looks up that key in CosmeticSwatches, keyed also by the cache
 * version, and paints a bitmap, stripes or nothing under a themed border.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.UiSound
import org.melmevik.oneconfig.api.ui.v1.components.selectableSwatch
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.CosmeticSwatches
import org.melmevik.polyplus.client.cosmetics.SwatchArt

/** Swatch width in the hover picker; its swatches play no sound (as [VariantSwatchAt]'s). */
private val swatchWidth = 14.dp
private val sound: UiSound? = null

/**
 * The picked id may be null, because onPick passes variant.id unchanged.
 */
@Composable
internal fun VariantSwatches(
    variants: List<CosmeticVariantUi>,
    selectedVariantId: Int?,
    onPick: (Int?) -> Unit,
    modifier: Modifier,
) {
    // The scroll state is remembered here, so the scroll offset survives recomposition of this
    // list.
    val scrollState = rememberScrollState()
    ScrollContainer(scrollState = scrollState, modifier = modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Variants without an id get a negative art key from their position: index 0 gives -1
            // and index 2 gives -3. These keys stay distinct from each other. If selectedVariantId
            // is null, every null-id variant counts as selected.
            variants.forEachIndexed { index, variant ->
                VariantSwatch(
                    variant = variant,
                    artId = variant.id ?: -(index + 1),
                    selected = variant.id == selectedVariantId,
                    width = swatchWidth,
                    sound = sound,
                    onClick = { onPick(variant.id) },
                )
            }
        }
    }
}

/** One clickable, selectable variant swatch bound to its [CosmeticSwatches] art. */
@Composable
fun VariantSwatch(
    variant: CosmeticVariantUi,
    artId: Int,
    selected: Boolean,
    width: Dp,
    sound: UiSound?,
    onClick: () -> Unit,
) {
    val theme = OneConfigTheme.current
    // Observe the cache version so the swatch repaints when the cached art changes.
    val artVersion = CosmeticSwatches.version
    // The lookup reruns only when the key or the cache version changes. Otherwise the remembered
    // art is reused.
    val art = remember(artId, artVersion) { CosmeticSwatches.get(artId) }
    val shape = theme.shapes.small
    Box(
        modifier = Modifier
            .selectableSwatch(selected, onClick, variant.name, false, sound = sound)
            .size(width, 22.dp)
            .clip(shape)
            .background(theme.chipBackground),
    ) {
        when (val a = art) {
            // If no art is cached, only the chip background and the border are drawn.
            null -> Unit
            is SwatchArt.Picture -> Image(
                bitmap = a.bitmap,
                contentDescription = variant.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
                filterQuality = FilterQuality.None,
            )
            is SwatchArt.Stripes -> Column(Modifier.fillMaxSize()) {
                // Each colour gets an equal share of the height through weight(1f). For example,
                // two colours on the 22dp swatch give 11dp bands.
                a.colors.forEach { c ->
                    Box(Modifier.fillMaxWidth().weight(1f).background(c))
                }
            }
        }
        // Box stacks its children in order, so this border is drawn last and lies over the art.
        Box(Modifier.fillMaxSize().border(1.dp, theme.borderColor, shape))
    }
}
