package org.melmevik.polyplus.client.network.http

import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.social.GalaSocialBridge

object SocialApi {

    /**
     * Forwards the cursor unchanged to GalaSocialBridge; callers must unwrap the Result.
     */
    suspend fun friendsPage(cursor: String?): Result<CursorPage<Friend>> =
        GalaSocialBridge.friendsPage(cursor)
}
