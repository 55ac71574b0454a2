/*
 * Fetches active player events and claims an event slot through authorized HTTP calls to the
 * configured API, returning each parsed body inside a Result.
 */
package org.melmevik.polyplus.client.network.http

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.responses.EventGrant
import org.melmevik.polyplus.client.network.http.responses.PlayerEvent

object EventsApi {
    suspend fun active(): Result<List<PlayerEvent>> =
        PolyPlusClient.HTTP.getBodyAuthorized<List<PlayerEvent>>("${PolyPlusConfig.apiUrl}/v1/events")

    /**
     * eventId is an Int, so it goes into the path without escaping.
     */
    suspend fun claim(eventId: Int, slot: String): Result<EventGrant> {
        // URLEncoder produces form encoding; spaces in a path segment must be %20
        val encodedSlot = URLEncoder.encode(slot, StandardCharsets.UTF_8.name()).replace("+", "%20")
        return PolyPlusClient.HTTP.postBodyAuthorized<EventGrant>(
            "${PolyPlusConfig.apiUrl}/v1/events/$eventId/claim/$encodedSlot",
        )
    }
}
