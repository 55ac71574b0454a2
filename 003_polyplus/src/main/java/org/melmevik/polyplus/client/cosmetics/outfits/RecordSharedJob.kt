/*
 * Runs one skin recording after any earlier job has finished, with the shared record lock held
 * around the recording.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.withLock

private suspend fun recordSharedJob(
    running: Deferred<Result<PlayerSkinInfo?>>?,
    background: Boolean
): Result<PlayerSkinInfo?> {
    // Only waits here; the earlier job's result is not reused, and null skips the wait.
    running?.join()
    return SkinLibrary.recordLock.withLock {
        SkinLibrary.recordActive(background)
    }
}
