/*
 * Runs one catalog refresh for equipped cosmetics the catalog did not list, spaced at least a
 * minute after the last one. catalogFetches counts the refresh while it runs. The result goes back
 * to unknownRefreshes. The pass clears unknownRefreshScheduled when done.
 */
package org.melmevik.polyplus.client.cosmetics

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun CosmeticCatalog.runUnknownRefresh() {
    try {
        // No fewer than a minute apart, and no earlier than the limiter's next refresh.
        val waitMs = maxOf(
            lastUnknownRefreshMs + 60000L,
            unknownRefreshes.nextRefreshAtMs(),
        ) - System.currentTimeMillis()
        if (waitMs > 0) delay(waitMs)
        // The time is stamped before the fetch, so the next pass waits a minute from the start of
        // this one, even if it fails.
        lastUnknownRefreshMs = System.currentTimeMillis()

        val batch = unknownRefreshes.takePending()
        if (batch.isNotEmpty()) {
            LOGGER.info("Refreshing the cosmetic catalog for equipped cosmetic(s) it did not list")
            catalogFetches.incrementAndGet()
            var done = false
            try {
                done = runCatching { refreshUnknown(batch) }
                    .onFailure {
                        // Only cancellation of this coroutine is rethrown; any other failure is
                        // logged and turns into false below.
                        if (it is CancellationException) currentCoroutineContext().ensureActive()
                        LOGGER.error("Cosmetic catalog refresh for unknown cosmetics failed", it)
                    }
                    .getOrDefault(false)
            } finally {
                // Decrementing in finally keeps catalogFetches balanced even when the refresh
                // throws or is cancelled.
                catalogFetches.decrementAndGet()
                unknownRefreshes.completed(batch, done, System.currentTimeMillis(), CosmeticCatalog::isListed)
            }
        }
    } finally {
        unknownRefreshScheduled.set(false)
        // Ids may have queued while this pass ran; if so requeue.
        if (unknownRefreshes.hasPending()) scheduleUnknownRefresh()
    }
}
