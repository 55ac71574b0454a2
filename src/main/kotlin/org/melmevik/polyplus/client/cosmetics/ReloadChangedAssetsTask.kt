/*
 * Coroutine body that reloads changed assets for every catalog definition, then evicts obsolete
 * download directories.
 */
package org.melmevik.polyplus.client.cosmetics

import kotlinx.coroutines.CoroutineScope

private class ReloadChangedAssetsTask : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(`$this$launch`: CoroutineScope) {
    runSuspendCatching { CosmeticAssetCache.reloadChanged(CosmeticCatalog.allDefinitions()) }.onFailure {
      CosmeticCatalog.LOGGER.error("Failed to reload changed cosmetic assets", it)
    }
    // Each step catches and logs its own failure, so eviction still runs after a failed reload.
    runSuspendCatching { CosmeticAssetCache.evictObsoleteDirs() }.onFailure {
      CosmeticCatalog.LOGGER.error("Failed to remove outdated cosmetic downloads", it)
    }
  }
}
