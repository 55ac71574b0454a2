/*
 * Refreshes cosmetics while refreshes stay queued, always clears the in-progress flag, and
 * restarts if one was queued late.
 */
package org.melmevik.polyplus.client

internal suspend fun PolyPlusClient.refreshCosmeticsLoop() {
    try {
        refreshCosmeticsInternal()
        while (cosmeticsRefreshQueued.getAndSet(false)) {
            refreshCosmeticsInternal()
        }
    } finally {
        cosmeticsRefreshInProgress.set(false)
    }
    if (cosmeticsRefreshQueued.get()) {
        refreshCosmetics()
    }
}
