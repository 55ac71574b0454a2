/*
 * Draws a thumbnail for an OwnedCape, turning its texture into a right-sided cape preview that is
 * passed to CosmeticThumbnail.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment
import org.melmevik.polyplus.client.cosmetics.capes.OwnedCape
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/** A rendered snapshot of a source's cape. */
@Composable
internal fun SourceCapeThumbnail(cape: OwnedCape, modifier: Modifier = Modifier) {
    val texture = cape.texture
    // This is rebuilt whenever the texture read above changes. While that texture is null, no
    // preview is passed.
    val preview = remember(texture) {
        cape.texture?.let { t ->
            PlayerPreviewSource.Override(equipment = CosmeticEquipment(), capeTextureOverride = t, capeRightSided = true)
        }
    }
    // The cache key is built only from the provider id and the cape id, so it is the same whether
    // or not the texture is available.
    CosmeticThumbnail(
        preview = preview,
        type = CosmeticType.Cape,
        cacheKey = "source-cape-${cape.provider.id}-${cape.id}",
        modifier = modifier,
        enabled = false,
    )
}
