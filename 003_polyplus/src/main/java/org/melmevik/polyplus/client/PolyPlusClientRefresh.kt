/*
 * Resets authorization and cosmetic caches, reconnects the websocket and P2P links, refreshes
 * featured servers, then refreshes cosmetics. Only that final step is unguarded.
 */
package org.melmevik.polyplus.client

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.featured.FeaturedServers
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.network.websocket.PolyConnection

internal suspend fun PolyPlusClient.refreshEverything() {
    // On a cancellation failure, ensureActive rethrows only if this coroutine itself was
    // cancelled. Any other failure is ignored.
    runCatching { PolyAuthorization.reset() }
        .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
    // Each step is guarded on its own so a failure in one does not skip the others.
    runCatching {
        // These two resets share one guard, so a catalog failure skips the cache reset.
        CosmeticCatalog.reset()
        CosmeticAssetCache.reset()
    }
    runCatching { PolyConnection.reconnect() }
    runCatching { P2PSessionManager.reconnect() }
    runCatching { FeaturedServers.refresh(true) }
    refreshCosmeticsInternal()
}
