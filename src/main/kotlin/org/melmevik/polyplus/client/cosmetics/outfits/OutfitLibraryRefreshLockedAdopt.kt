package org.melmevik.polyplus.client.cosmetics.outfits

import kotlinx.coroutines.sync.withLock

// Adopts the current look only if the target is still the active outfit and still blank.
internal suspend fun adoptBlankTarget(target: OutfitInfo) {
    OutfitLibrary.requestLock.withLock {
        // Re-checked under the lock, because the target may no longer be active or blank since the
        // caller captured it.
        val outfit = OutfitLibrary.activeOutfit()
            ?.takeIf { it.id == target.id && it.blank }
            ?: return

        OutfitLibrary.adoptCurrentLook(outfit, true).exceptionOrNull()?.let {
            OutfitLibrary.LOGGER.debug("Could not adopt the current look into outfit {}: {}", outfit.id, it.message)
        }
    }
}
