package org.melmevik.polyplus.client.network.http

import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.responses.FriendRequest

object SocialApi {
    /**
     * Fetches one page of incoming friend requests, at most 50, from the configured API base URL.
     */
    suspend fun incomingRequestsPage(cursor: String?): Result<CursorPage<FriendRequest>> =
        PolyPlusClient.HTTP.pageAuthorized(
            url = PolyPlusConfig.apiUrl + "/v1/social/requests/incoming",
            cursor = cursor,
            limit = 50
        )
}
