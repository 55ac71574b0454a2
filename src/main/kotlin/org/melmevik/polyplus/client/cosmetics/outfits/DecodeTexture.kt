/*
 * Decodes skin bytes and caches them under the hash only once decoding succeeds, otherwise
 * throwing OutfitException.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import java.awt.image.BufferedImage

internal fun decodeTexture(fresh: ByteArray, hash: String): BufferedImage {
    val decoded = SkinLibrary.decode(fresh) ?: throw OutfitException("That image isn't a Minecraft skin.")
    SkinLibrary.writeCache(hash, fresh)
    return decoded
}
