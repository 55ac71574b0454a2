/*
 * Runs one batched pass that looks up, by id, cosmetics the catalog did not list, after a wait set
 * by the idLookups limiter. The pass reports the result back to idLookups, or sends unlisted ids
 * on to the unknown refresh. It clears idLookupScheduled when done.
 */
package org.melmevik.polyplus.client.cosmetics

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog.DefinitionFetch

internal suspend fun CosmeticCatalog.runIdLookup() {
    try {
        // Wait at least half a second, and longer if the limiter asks for a later refresh.
        val waitMs = maxOf(
            System.currentTimeMillis() + 500L,
            idLookups.nextRefreshAtMs(),
        ) - System.currentTimeMillis()
        if (waitMs > 0) delay(waitMs)

        val batch = idLookups.takePending()
        // An empty batch returns at once, but the outer finally still clears the scheduled flag
        // and checks for pending ids.
        if (batch.isEmpty()) return

        // Starts as Failed so that if cancellation escapes the fetch, the finally block reports
        // the batch as not done.
        var fetch = DefinitionFetch.Failed
        try {
            fetch = runCatching { fetchByIds(batch) }
                .onFailure {
                    // Cancellation of this coroutine is rethrown by ensureActive; any other
                    // CancellationException is logged and counts as a failure.
                    if (it is CancellationException) currentCoroutineContext().ensureActive()
                    LOGGER.error("Looking up unlisted cosmetics by id failed", it)
                }
                .getOrDefault(DefinitionFetch.Failed)
        } finally {
            // A by-id lookup that is unsupported hands its still-unlisted ids to the unknown refresh instead.
            if (fetch == DefinitionFetch.Unsupported) {
                idLookups.drop(batch)
                val now = System.currentTimeMillis()
                val handedOver = batch.filter { !isListed(it) && unknownRefreshes.request(it, now) }
                if (handedOver.isNotEmpty()) scheduleUnknownRefresh()
            } else {
                // Only Done counts as success; Failed and every thrown error report the batch as
                // not done.
                idLookups.completed(batch, fetch == DefinitionFetch.Done, System.currentTimeMillis(), CosmeticCatalog::isListed)
            }
        }
    } finally {
        idLookupScheduled.set(false)
        // Ids may have queued while this pass ran; if so requeue.
        if (idLookups.hasPending()) scheduleIdLookup()
    }
}
