/*
 * Draws a shop variant's thumbnail from its remembered preview source and passes the caller's
 * modifier and live flag through to CosmeticThumbnail.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

/** Thumbnail preview for a shop variant. */
internal class ShopVariantThumbnail(
    private val variant: CosmeticVariantUi,
    private val info: CosmeticStoreInfo,
) : @Composable (Modifier, Boolean) -> Unit {
    @Composable
    override operator fun invoke(modifier: Modifier, live: Boolean) {
        val (src, tick) = rememberCosmeticPreviewSource(variant.id, info.type)
        // The animation key embeds the variant id and the remembered tick, so the key changes
        // whenever the tick does, and live drives autoAnimate.
        CosmeticThumbnail(
            source = src, type = info.type, animationKey = "shop-${variant.id}-$tick",
            modifier = modifier,
            false,
            coverAssetId = info.coverAssetId,
            variantId = variant.id,
            autoAnimate = live,
        )
    }
}
