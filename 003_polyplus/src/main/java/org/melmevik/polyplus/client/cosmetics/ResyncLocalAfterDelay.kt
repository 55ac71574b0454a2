/*
 * Waits 500 ms, clears the pending flag, then resyncs local cosmetics.
 */
package org.melmevik.polyplus.client.cosmetics

import kotlinx.coroutines.delay

internal suspend fun resyncLocalAfterDelay() {
    delay(500)
    CosmeticSync.localResyncPending.set(false)
    CosmeticService.syncLocalActive()
}
