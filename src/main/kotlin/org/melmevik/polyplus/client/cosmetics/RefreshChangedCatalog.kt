/*
 * Suspending step that stamps lastUnknownRefreshMs, forces a catalog reload and returns whether it
 * reported a change.
 */
package org.melmevik.polyplus.client.cosmetics

private class RefreshChangedCatalog : suspend () -> Boolean {
  override suspend fun invoke(): Boolean {
    // Stamped before loading, so a failed attempt still counts as the latest try.
    CosmeticCatalog.lastUnknownRefreshMs = System.currentTimeMillis()
    CosmeticCatalog.LOGGER.info("Refreshing the cosmetic catalog after it changed")
    val result = runSuspendCatching { CosmeticCatalog.loadCatalog(true) }
    val failure = result.exceptionOrNull()
    if (failure != null) {
      CosmeticCatalog.LOGGER.error("Cosmetic catalog refresh after a change failed", failure)
    }
    // A thrown failure becomes false, exactly like a reload that changed nothing.
    val changed = result.getOrDefault(false)
    if (!changed) {
      CosmeticCatalog.LOGGER.warn("Couldn't refresh the changed cosmetic catalog, retrying later")
    }
    return changed
  }
}
