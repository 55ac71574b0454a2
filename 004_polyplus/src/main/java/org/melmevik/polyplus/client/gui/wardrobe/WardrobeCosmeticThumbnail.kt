/*
 * Draws a non-animated thumbnail for one cosmetic variant by passing a remembered preview source,
 * the store item's type and its cover asset to CosmeticThumbnail.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

/** A cosmetic thumbnail for a wardrobe card. */
private class WardrobeCosmeticThumbnail(private val variant: CosmeticVariantUi, private val info: CosmeticStoreInfo) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        val (source, loadTick) = rememberCosmeticPreviewSource(variant.id, info.type)
        // The state key includes the load tick, so variant 7 at tick 2 gets shop-7-2 and every new
        // tick gives a different key.
        CosmeticThumbnail(
            source = source,
            type = info.type,
            stateKey = "shop-${variant.id}-$loadTick",
            modifier = modifier,
            animated = false,
            coverUrl = info.coverAssetId,
        )
    }
}
