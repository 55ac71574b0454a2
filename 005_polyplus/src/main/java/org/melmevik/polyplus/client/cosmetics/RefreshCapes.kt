/*
 * Refreshes the local player's cape list while holding the service's request lock, so only one
 * refresh runs at a time. It returns early when a rate limit applies, restores any saved capes for
 * the player, and switches to loading unless that player's capes are already shown. It then hands
 * the profile request to MojangCapeService.request.
 */
package org.melmevik.polyplus.client.cosmetics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Fetches the player's cape list from Mojang, one request at a time behind [MojangCapeService.requestLock].
 */
internal suspend fun CoroutineScope.refreshCapes(): Result<List<MojangCape>> = MojangCapeService.requestLock.withLock {
    // A non-null rate-limit result is returned as the refresh result, and no request is sent.
    MojangCapeService.rateLimited()?.let { return@withLock it }
    val owner = ClientPlatform.localPlayerUuid()
    MojangCapeService.restoreSavedCapes(owner)
    // Capes already loaded for this player stay shown instead of switching to loading.
    if (MojangCapeService.state !is MojangCapeState.Loaded || MojangCapeService.loadedFor != owner) {
        MojangCapeService.state = MojangCapeState.Loading
    }
    try {
        MojangCapeService.request(::MojangProfileRequest)
    } finally {
        // Never leave the service stuck in the loading state, whether the request succeeded or failed.
        if (MojangCapeService.state is MojangCapeState.Loading) MojangCapeService.state = MojangCapeState.Idle
    }
}
