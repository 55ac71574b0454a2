/*
 * Draws a thumbnail for a cape supplied by a CapeProvider, turning the given texture into a
 * right-sided cape preview for CosmeticThumbnail.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import net.minecraft.resources.Identifier

import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/** A rendered snapshot of the mod's cape texture. */
@Composable
internal fun ModCapeThumbnail(texture: Identifier?, provider: CapeProvider, modifier: Modifier = Modifier) {
    // This is rebuilt only when the texture identifier changes. A null texture gives a null
    // preview.
    val preview = remember(texture) {
        texture?.let { t ->
            PlayerPreviewSource.Override(equipment = CosmeticEquipment(), capeTextureOverride = t, capeRightSided = true)
        }
    }
    // The cache key combines the provider id with the texture identifier. A null texture is
    // written into the string template as "null", so it gets a key separate from the one used once
    // a texture is set.
    CosmeticThumbnail(
        preview = preview,
        type = CosmeticType.Cape,
        cacheKey = "mod-cape-${provider.id}-$texture",
        modifier = modifier,
        enabled = false,
    )
}
