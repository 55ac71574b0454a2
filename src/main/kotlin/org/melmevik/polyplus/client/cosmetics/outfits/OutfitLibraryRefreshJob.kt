/*
 * Runs the library refresh under the shared request lock, so it waits for other holders of that
 * lock, such as blank-outfit adoption.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import kotlinx.coroutines.sync.withLock

internal suspend fun refreshJob(): Result<Unit> = OutfitLibrary.requestLock.withLock { OutfitLibrary.refreshLocked() }
