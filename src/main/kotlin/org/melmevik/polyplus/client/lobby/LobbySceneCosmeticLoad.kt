package org.melmevik.polyplus.client.lobby

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache

// Load failures are ignored, but a cancelled coroutine still stops here.
private suspend fun loadCosmetic(id: Int) {
    // runCatching also catches CancellationException, so ensureActive rethrows it if this
    // coroutine really was cancelled.
    runCatching { CosmeticAssetCache.ensureCosmeticLoaded(id) }
        .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
}
