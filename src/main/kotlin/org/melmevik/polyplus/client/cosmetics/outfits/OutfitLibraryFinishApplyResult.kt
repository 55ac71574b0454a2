/*
 * Completes an outfit apply from its queued result and always signals that the apply has finished.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

/**
 * Finishes a successful apply, or passes its failure on; the apply is marked done either way.
 */
internal suspend fun finishApplyResult(id: Int, applied: Result<OutfitLibrary.Applied>): Result<OutfitInfo> =
    try {
        applied.fold(
            onSuccess = { OutfitLibrary.finishApply(id, it) },
            onFailure = { Result.failure(it) },
        )
    } finally {
        // Runs even if finishApply throws or the coroutine is cancelled.
        OutfitLibrary.applyDone()
    }
