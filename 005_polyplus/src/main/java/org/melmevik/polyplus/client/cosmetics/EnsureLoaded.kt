/*
 * Decides whether a cosmetic's assets are ready to use. It answers at once from the in-memory
 * state when that state matches the definition's hash. Otherwise it materializes the files under
 * the per-definition download lock, then loads them under the per-definition load lock, in that
 * order. Loading runs only after a successful materialization. The hash manifest is saved before
 * waiting on the load ticket, so the final flag check sees finished parsing.
 */
package org.melmevik.polyplus.client.cosmetics

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition

/**
 * Makes sure [definition] is materialized on disk and its assets are loaded and parsed,
 * saving the hash manifest afterwards.
 *
 * Waits for the install ticket of [CosmeticAssetCache.loadCosmeticAssetsLocked] before checking
 * the result. Any failure is logged and reported as `false`.
 */
internal suspend fun ensureLoaded(definition: CosmeticDefinition): Boolean = try {
    // A recorded parse failure returns false before any disk or network work is attempted.
    if (CosmeticAssetCache.failedToParse(definition)) false
    // Skip the disk work only while the in-memory result is current.
    // A hash mismatch falls through to the download and load below.
    else if (CosmeticAssetCache.isLoaded(definition) &&
        CosmeticAssetCache.isParsed(definition) &&
        CosmeticAssetCache.hashManager.isCurrent(CosmeticAssetCache.cacheKey(definition), definition.hash)
    ) {
        true
    }
    // The download was deferred, so nothing is loaded for now.
    else if (CosmeticAssetCache.downloadDeferred(definition)) {
        false
    } else {
        val materialized = CosmeticAssetCache.downloadLockFor(definition).withLock {
            CosmeticAssetCache.materializeCosmeticLocked(definition)
        }
        // The ticket stays null when materialization returned false, so nothing is loaded from an
        // incomplete directory.
        val loadTicket = if (materialized) {
            CosmeticAssetCache.loadLockFor(definition).withLock {
                CosmeticAssetCache.loadCosmeticAssetsLocked(definition)
            }
        } else {
            null
        }
        if (!materialized) {
            false
        } else {
            CosmeticAssetCache.hashManager.save()
            // The wait happens after the load lock is released, so other callers are not blocked
            // while parsing finishes. A null ticket or null `done` skips the wait, and the flags
            // are read as they stand.
            loadTicket?.done?.await()
            !CosmeticAssetCache.failedToParse(definition) &&
                CosmeticAssetCache.isLoaded(definition) &&
                CosmeticAssetCache.isParsed(definition)
        }
    }
} catch (t: Throwable) {
    // If this coroutine was cancelled, ensureActive rethrows. A CancellationException raised while
    // the coroutine is still active is logged and turns into false like any other error.
    if (t is CancellationException) currentCoroutineContext().ensureActive()
    CosmeticAssetCache.LOGGER.error("Failed to ensure cosmetic {} is loaded", definition.id, t)
    false
}
