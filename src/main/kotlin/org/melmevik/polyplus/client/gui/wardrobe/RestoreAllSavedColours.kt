/*
 * Reverts each captured cosmetic concurrently and returns one Result per saved index, in the same
 * order as saved.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import java.util.UUID

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import org.melmevik.polyplus.client.cosmetics.colors.SavedColors

/** Reverts the cosmetics at the [saved] indices of [ids] concurrently. */
internal suspend fun restoreAllSavedColours(
    saved: List<Int>,
    ids: List<Int>,
    before: Map<Int, SavedColors>,
    account: UUID,
    look: Long,
): List<Result<Unit>> = coroutineScope {
    // coroutineScope returns only after every async finishes; each index picks its id from ids.
    saved.map { i -> async { restoreSavedColours(ids, i, before, account, look) } }.awaitAll()
}
