package org.melmevik.polyplus.client.cosmetics.outfits

/**
 * Records the current Minecraft skin and logs why it was not saved.
 */
private suspend fun recordInBackground(force: Boolean, background: Boolean) {
    SkinLibrary.recordShared(force, background)
        .onFailure { cause ->
            if (cause is SkinLibrary.SkinRecordSkipped) {
                SkinLibrary.LOGGER.debug("Skipped saving the current Minecraft skin: {}", cause.message)
            } else {
                SkinLibrary.LOGGER.warn("Could not save the current Minecraft skin", cause)
            }
        }
}
