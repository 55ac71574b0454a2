package org.melmevik.polyplus.client.cosmetics

import kotlinx.coroutines.sync.withLock
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Reloads the local player's capes while holding [MojangCapeService.requestLock]. The state shows
 * Loading unless capes for the same player are already loaded, and drops back to Idle if the
 * request leaves it in Loading.
 */
suspend fun MojangCapeService.refreshCapes(): Result<List<MojangCape>> = requestLock.withLock {
    val player = ClientPlatform.localPlayerUuid()
    // Capes already loaded for this player stay visible during the reload.
    if (state !is MojangCapeState.Loaded || loadedFor != player) state = MojangCapeState.Loading
    try {
        request { token ->
            fetchCapes(token)
        }
    } finally {
        // Also runs on failure or cancellation, so Loading never sticks.
        if (state is MojangCapeState.Loading) state = MojangCapeState.Idle
    }
}
