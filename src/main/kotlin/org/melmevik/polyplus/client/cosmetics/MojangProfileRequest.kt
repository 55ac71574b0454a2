/*
 * Sends a GET request for the Minecraft profile through the shared HTTP client, with MojangAuth
 * attaching the given session token to the request builder before the response is returned.
 */
package org.melmevik.polyplus.client.cosmetics

import org.melmevik.polyplus.client.PolyPlusClient
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse

/** `GET /minecraft/profile` with the session token attached. */
internal suspend fun MojangProfileRequest(token: String): HttpResponse = PolyPlusClient.HTTP.get {
    url("https://api.minecraftservices.com/minecraft/profile")
    with(MojangAuth) { authorize(token) }
}
