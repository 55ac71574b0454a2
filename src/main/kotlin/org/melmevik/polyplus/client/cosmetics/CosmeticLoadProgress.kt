package org.melmevik.polyplus.client.cosmetics

import java.util.concurrent.atomic.AtomicInteger

/** How far the loading of the player's cosmetics has come. */
object CosmeticLoadProgress {
    private val tokens = AtomicInteger()
    private val pendingAssets = AtomicInteger()

    /** Starts a round of loading the equipped assets; its token is handed back to [onAssetsComplete]. */
    fun startAssets(): Int = tokens.incrementAndGet().also(pendingAssets::set)

    /** The equipped assets of round [token] are loaded; a newer round still counts as loading. */
    fun onAssetsComplete(token: Int) {
        pendingAssets.compareAndSet(token, 0)
    }
}
