/*
 * Reads a cached texture by hash, delegating entirely to SkinLibrary.readCache.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import java.awt.image.BufferedImage

internal fun readCachedTexture(hash: String): BufferedImage? = SkinLibrary.readCache(hash)
