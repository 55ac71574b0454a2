package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

/**
 * Thumbnail for one variant in the store row, cached by variant id and load tick.
 */
@Composable
private fun WardrobeVariantThumbnail(
    variant: CosmeticVariantUi,
    info: CosmeticStoreInfo,
    modifier: Modifier,
) {
    val (source: PlayerPreviewSource, loadTick: Int) = rememberCosmeticPreviewSource(variant.id, info.type)
    // Variant id 12 at load tick 3 gives key "shop-12-3", so a new tick means a new thumbnail
    // entry.
    CosmeticThumbnail(
        source,
        info.type,
        "shop-${variant.id}-$loadTick",
        modifier,
        false,
        info.coverAssetId,
    )
}
