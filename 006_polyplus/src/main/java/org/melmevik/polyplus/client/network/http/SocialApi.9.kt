package org.melmevik.polyplus.client.network.http

import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.responses.BlockedPlayer

object SocialApi {
    suspend fun blocked(): Result<List<BlockedPlayer>> = runSuspendCatching {
        var cursor: String? = null
        val items = mutableListOf<BlockedPlayer>()
        // The first request sends a null cursor, and fetching stops when a page returns none.
        do {
            // A failed page throws, so the whole call fails and already fetched items are dropped.
            val page = blockedPage(cursor = cursor).getOrThrow()
            items += page.items
            cursor = page.nextCursor
        } while (cursor != null)
        items
    }

    suspend fun blockedPage(
        cursor: String? = null,
    ): Result<CursorPage<BlockedPlayer>> {
        val url = "${PolyPlusConfig.apiUrl}/v1/social/blocked"
        return PolyPlusClient.HTTP.pageAuthorized<BlockedPlayer>(url, cursor = cursor)
    }

}
