package org.melmevik.polyplus.client.cosmetics.outfits

/**
 * Validates downloaded bytes. Throws on a bad image.
 */
internal suspend fun validateFetchedSkin(bytes: ByteArray) {
    // Same check as for added skins; exceptions propagate unwrapped.
    SkinLibrary.validate(bytes)
}
