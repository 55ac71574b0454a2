package org.melmevik.polyplus.client.network.http

import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.responses.FriendRequest

/**
 * The API base URL is read again on every call, and each page request asks for 50 entries.
 */
object SocialApi {

    // Fetches one page of outgoing friend requests, with cursor paging and authorization.
    suspend fun outgoingRequestsPage(cursor: String?): Result<CursorPage<FriendRequest>> =
        PolyPlusClient.HTTP.pageAuthorized(PolyPlusConfig.apiUrl + "/v1/social/requests/outgoing", cursor, limit = 50)

}
