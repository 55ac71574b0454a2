package org.melmevik.polyplus.client.cosmetics.outfits

import java.awt.image.BufferedImage

/**
 * Reads the cached bitmap for [skin]'s hash, or null if there is none.
 */
internal suspend fun readCachedBitmap(skin: PlayerSkinInfo): BufferedImage? {
    // Keyed by hash alone, so skins with equal hashes share one entry.
    return SkinLibrary.readCache(skin.hash)
}
