/*
 * Resets authorization and cosmetic caches, then resyncs bonuses, reconnects the websocket and
 * peer-to-peer sessions, and refreshes featured servers. It finishes with an internal cosmetics
 * refresh, and the steps run strictly in this order.
 */
package org.melmevik.polyplus.client

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.sets.DiscoveredBonuses
import org.melmevik.polyplus.client.featured.FeaturedServers
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.network.websocket.PolyConnection

/** One refresh fanned out to every subsystem. */
internal suspend fun refreshAll() {
    // A failed reset is ignored, but if the failure is a CancellationException and this coroutine
    // is cancelled, ensureActive rethrows so the cancellation still propagates.
    runCatching { PolyAuthorization.reset() }.exceptionOrNull()?.let {
        // Don't swallow cancellation of this coroutine.
        if (it is CancellationException) currentCoroutineContext().ensureActive()
    }
    // Each later step has its own runCatching so one failure does not stop the rest. The catalog
    // and the asset cache share a block, so a catalog failure skips the asset reset.
    runCatching {
        CosmeticCatalog.reset()
        CosmeticAssetCache.reset()
    }
    runCatching { DiscoveredBonuses.syncAccount() }
    runCatching { PolyConnection.reconnect() }
    runCatching { P2PSessionManager.reconnect() }
    runCatching { FeaturedServers.refresh(true) }
    // Left unwrapped, so an exception thrown here escapes to the caller.
    PolyPlusClient.refreshCosmeticsInternal()
}
