/*
 * Coroutine body that preloads a player's cosmetic assets in two tiers: equipped definitions
 * first, then the rest, then eviction of obsolete directories. Each step logs its own failure
 * without stopping the later steps.
 */
package org.melmevik.polyplus.client.cosmetics

import kotlinx.coroutines.CoroutineScope
import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition

private class PreloadPlayerAssetsTask(
  private val assetsToken: Int,
  private val equipped: List<CosmeticDefinition>,
  private val rest: List<CosmeticDefinition>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(`$this$launch`: CoroutineScope) {
    try {
      runSuspendCatching { CosmeticAssetCache.preloadDefinitions(equipped, true) }
        .onFailure { CosmeticCatalog.LOGGER.error("Failed to preload equipped cosmetic assets", it) }
    } finally {
      // Placed in finally, so the token is reported complete even if the equipped preload exits by
      // exception, and before the slower remaining preload begins.
      CosmeticLoadProgress.onAssetsComplete(assetsToken)
    }
    runSuspendCatching { CosmeticAssetCache.preloadDefinitions(rest) }
      .onFailure { CosmeticCatalog.LOGGER.error("Failed to preload owned cosmetic assets", it) }
    runSuspendCatching { CosmeticAssetCache.evictObsoleteDirs() }
      .onFailure { CosmeticCatalog.LOGGER.error("Failed to remove outdated cosmetic downloads", it) }
  }
}
