package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.AnimatedPreviewImage
import org.melmevik.polyplus.client.gui.rememberAnimatedPreview

/**
 * Needs BoxWithConstraintsScope so the card height can be set from the incoming maxWidth.
 */
@Composable
private fun BoxWithConstraintsScope.WardrobeCardContent(
    variants: List<CosmeticVariantUi>,
    previewUrl: String?,
    hovered: Boolean,
    selectedVariantId: Int?,
    onPickVariant: (Int) -> Unit,
    thumbnail: @Composable (Modifier) -> Unit,
) {
    // Square.
    Box(
        Modifier
            .fillMaxWidth()
            .height(maxWidth)
            .themedSurface(SurfaceKind.Field, OneConfigTheme.shape(5.dp), hoverable = false),
    ) {
        // The animated preview is only requested while hovered and only for cards that have a preview URL.
        val preview = rememberAnimatedPreview(if (hovered) previewUrl else null)
        // While the preview is still null (not yet loaded or no URL), animating stays false, so
        // the thumbnail remains fully visible.
        val animating = hovered && preview != null

        // Static thumbnail is the base layer and stays mounted always; it is hidden while the preview plays.
        Box(Modifier.fillMaxSize().graphicsLayer { alpha = if (animating) 0f else 1f }) { thumbnail(Modifier.fillMaxSize()) }

        // Clipping to the card shape keeps the frames inside the card bounds.
        if (animating && preview != null) AnimatedPreviewImage(preview, Modifier.fillMaxSize().clip(OneConfigTheme.shape(5.dp)))

        // "Animated" tag on every card that has an animated preview.
        if (previewUrl != null) AnimatedTag(Modifier.align(Alignment.TopStart).padding(4.dp))

        // Per-artwork swatch picker — hover-only, top-right.
        if (hovered && variants.size > 1) {
            // A card with zero or one variant gets no picker, since there is nothing to switch to.
            VariantSwatches(
                variants = variants,
                selectedVariantId = selectedVariantId,
                onPick = onPickVariant,
                modifier = Modifier.align(Alignment.TopEnd).padding(2.dp),
            )
        }
    }
}

@Composable
private fun VariantSwatchAt(variant: CosmeticVariantUi, selectedVariantId: Int?, onPick: (Int) -> Unit) {
    // A null selection marks no swatch as selected.
    val selected = selectedVariantId != null && variant.id == selectedVariantId
    // The pick callback receives the variant id, not its artId; swatches here play no sound.
    VariantSwatch(variant, variant.artId, selected, width = 14.dp, sound = null) { onPick(variant.id) }
}
