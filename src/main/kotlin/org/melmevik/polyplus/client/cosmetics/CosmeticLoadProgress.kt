package org.melmevik.polyplus.client.cosmetics

import java.util.concurrent.atomic.AtomicInteger

/**
 * How far the loading of the player's cosmetics has come: the catalogue, then the player's own
 * cosmetics, then the assets of what the player wears; or why it stopped.
 */
object CosmeticLoadProgress {
    /** Where loading stands; [failure] says why the last attempt stopped. */
    data class Snapshot(val ready: Boolean, val fraction: Float, val label: String, val failure: String? = null)

    private val tokens = AtomicInteger()
    private val pendingAssets = AtomicInteger()

    @Volatile
    private var failure: String? = null

    fun snapshot(): Snapshot {
        val steps = listOf(
            CosmeticCatalog.isCatalogListed(),
            CosmeticCatalog.isOwnershipListed(),
            CosmeticCatalog.isOwnershipListed() && pendingAssets.get() == 0,
        )
        val label = when {
            !steps[0] -> "Loading the cosmetic catalog"
            !steps[1] -> "Loading your cosmetics"
            !steps[2] -> "Loading what you wear"
            else -> "Cosmetics loaded"
        }
        return Snapshot(steps.all { it }, steps.count { it } / steps.size.toFloat(), label, failure)
    }

    /** A load attempt starts: an earlier failure no longer stands. */
    fun onStarted() {
        failure = null
    }

    /** The load attempt stopped on [error]. */
    fun onFailed(error: Throwable) {
        failure = error.message ?: error.javaClass.simpleName
    }

    /** Starts a round of loading the equipped assets; its token is handed back to [onAssetsComplete]. */
    fun startAssets(): Int = tokens.incrementAndGet().also(pendingAssets::set)

    /** The equipped assets of round [token] are loaded; a newer round still counts as loading. */
    fun onAssetsComplete(token: Int) {
        pendingAssets.compareAndSet(token, 0)
    }
}
