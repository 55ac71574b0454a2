/*
 * Launches call for every id concurrently with the same look, waits for all, and returns their
 * Results in the order of ids.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun saveAllOrNoneResults(
    ids: List<Int>,
    call: suspend (Int, Long) -> Result<Unit>,
    look: Long
): List<Result<Unit>> = coroutineScope {
    ids.map { id -> async { call(id, look) } }.awaitAll()
}
