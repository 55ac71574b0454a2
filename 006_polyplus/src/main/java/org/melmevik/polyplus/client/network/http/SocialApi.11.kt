package org.melmevik.polyplus.client.network.http

import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig

object SocialApi {
    // Removes a player from the blocked list.
    suspend fun unblock(player: String): Result<Unit> = runSuspendCatching {
        // The player value goes unchanged into the final segment of the URL path.
        PolyPlusClient.HTTP.deleteAuthorized("${PolyPlusConfig.apiUrl}/social/blocked/$player")
    }
}
