/*
 * Composable thumbnail slot for a cosmetic card. It takes the modifier and wobble flag from its
 * caller and passes on the cover and art ids.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class CosmeticThumbnailContent(
    private val artId: Int?,
    private val item: CosmeticUiItem,
    private val coverFor: (CosmeticUiItem) -> Int?,
) : @Composable ((Modifier, Boolean) -> Unit) {
    @Composable
    override fun invoke(
        modifier: Modifier,
        enableWobble: Boolean,
    ) {
        // With no artId there is no preview source to remember, so the source is null and the load
        // tick is 0.
        val (playerSource, avatarLoadTick) = if (artId != null) {
            rememberCosmeticPreviewSource(artId, item.type)
        } else {
            null to 0
        }
        // The key string folds in the load tick. For example, tag abc, art 7 and tick 2 give
        // card-abc-7-2.
        CosmeticThumbnail(
            playerSource,
            item.type,
            "card-${item.key.tag}-$artId-$avatarLoadTick",
            modifier,
            false,
            coverFor(item),
            artId,
            enableWobble,
        )
    }
}
