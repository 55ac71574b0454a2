package org.melmevik.polyplus.client.cosmetics

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition

object CosmeticCatalog {
    private val LOGGER = ModLogger.create("CosmeticCatalog")

    private suspend fun preloadCachedAssets(assetsToken: Int, equipped: List<CosmeticDefinition>, rest: List<CosmeticDefinition>) {
        // Equipped cosmetics first; progress is reported complete even if this part fails.
        try {
            try {
                CosmeticAssetCache.preloadDefinitions(equipped, true)
            } catch (t: Throwable) {
                // Rethrow only if this coroutine was itself cancelled; any other cancellation is
                // logged like a failure.
                if (t is CancellationException) {
                    currentCoroutineContext().ensureActive()
                }
                LOGGER.error("Failed to preload equipped cosmetic assets", t)
            }
        } finally {
            // Runs even on cancellation, so progress never stalls waiting on equipped assets.
            CosmeticLoadProgress.onAssetsComplete(assetsToken)
        }

        try {
            CosmeticAssetCache.preloadDefinitions(rest)
        } catch (t: Throwable) {
            if (t is CancellationException) {
                currentCoroutineContext().ensureActive()
            }
            LOGGER.error("Failed to preload owned cosmetic assets", t)
        }
    }

}
