package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache

/**
 * Whether cosmetic [id]'s asset is in the cache for a preview to show it: a cape's texture, a pet's
 * template or parsed bundle, any other cosmetic's parsed bundle.
 */
internal fun isPreviewAssetLoaded(id: Int, cape: Boolean, pet: Boolean): Boolean = when {
    cape -> CosmeticAssetCache.isCapeLoaded(id)
    pet -> CosmeticAssetCache.getAttachedCosmetic(id) != null || CosmeticAssetCache.getPetDefinition(id) != null
    else -> CosmeticAssetCache.getAttachedCosmetic(id) != null
}
