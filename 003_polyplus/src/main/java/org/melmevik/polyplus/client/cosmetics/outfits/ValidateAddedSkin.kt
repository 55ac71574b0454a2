package org.melmevik.polyplus.client.cosmetics.outfits

/**
 * Validates the raw bytes of an outfit added from bytes. Throws on a bad image.
 */
internal suspend fun validateAddedSkin(png: ByteArray) {
    // Any exception from SkinLibrary.validate propagates to the caller unwrapped.
    SkinLibrary.validate(png)
}
