/*
 * Wraps the unlisted-catalog refresh as a suspending Boolean callback, so a failure is logged and
 * reported as false while cancellation of the caller still propagates.
 */
package org.melmevik.polyplus.client.cosmetics

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class RefreshUnlisted :
    suspend () -> Boolean {
    override suspend operator fun invoke(): Boolean =
        try {
            CosmeticCatalog.refreshUnlistedAfterUpdate()
        } catch (e: Throwable) {
            // Rethrows only when this coroutine itself was cancelled
            if (e is CancellationException) currentCoroutineContext().ensureActive()
            CosmeticCatalog.LOGGER.error("Refreshing unlisted cosmetics after a change failed", e)
            // False is returned for any failure, so callers can't tell an error from a refresh
            // that reports false.
            false
        }
}
