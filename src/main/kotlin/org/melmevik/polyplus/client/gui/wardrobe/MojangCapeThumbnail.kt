/*
 * Draws a cape-only thumbnail for a Mojang cape. The texture is looked up through
 * MojangCapeService, wrapped in a preview override together with a new CosmeticEquipment, and
 * passed to CosmeticThumbnail under a cache key built from the cape's texture hash.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * A small rendered preview of a [MojangCape]'s cape texture, drawn with [CosmeticThumbnail].
 * No preview is passed while the texture isn't available.
 */
@Composable
internal fun MojangCapeThumbnail(cape: MojangCape, modifier: Modifier = Modifier) {
    // Key the texture lookup on the service's version so it is fetched again when the service's
    // textures change.
    val version = MojangCapeService.textureVersion
    // This is recomputed when either the cape's hash or the service version changes. A null result
    // means the texture is not available yet.
    val texture = remember(cape.textureHash, version) { MojangCapeService.texture(cape) }
    // This is rebuilt only when the texture result changes. While the texture is null, the preview
    // stays null.
    val preview = remember(texture) {
        texture?.let {
            PlayerPreviewSource.Override(equipment = CosmeticEquipment(), capeTextureOverride = it)
        }
    }
    CosmeticThumbnail(
        preview = preview,
        type = CosmeticType.Cape,
        // Include whether the texture is available so a snapshot taken without it isn't reused.
        cacheKey = "mojang-${cape.textureHash}-${texture != null}",
        modifier = modifier,
        enabled = false,
    )
}
