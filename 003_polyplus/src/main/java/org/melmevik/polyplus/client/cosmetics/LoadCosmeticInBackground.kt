package org.melmevik.polyplus.client.cosmetics

/** Loads the cosmetic's assets and always clears its loading mark afterwards. */
internal suspend fun loadCosmeticInBackground(cosmeticId: Int) {
    try {
        CosmeticAssetCache.ensureCosmeticLoaded(cosmeticId)
    } finally {
        // Runs after failure or cancellation too, so the id never stays marked loading.
        CosmeticSync.loading.remove(cosmeticId)
    }
}
