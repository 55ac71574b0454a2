package org.melmevik.polyplus.client.cosmetics.outfits

import java.awt.image.BufferedImage

/**
 * Decodes downloaded [bytes] to a bitmap and caches them keyed by the skin's hash.
 * Throws [OutfitException] when the bytes don't decode to a skin.
 */
internal suspend fun decodeAndCacheBitmap(bytes: ByteArray, skin: PlayerSkinInfo): BufferedImage {
    val bitmap = SkinLibrary.decode(bytes)
        ?: throw OutfitException("That image isn't a Minecraft skin.")
    // Runs only after decoding succeeds, so undecodable bytes never reach the cache.
    SkinLibrary.writeCache(skin.hash, bytes)
    return bitmap
}
