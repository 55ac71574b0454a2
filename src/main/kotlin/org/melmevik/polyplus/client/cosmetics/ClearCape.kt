package org.melmevik.polyplus.client.cosmetics

import org.melmevik.polyplus.client.PolyPlusClient
import io.ktor.client.request.delete
import io.ktor.client.statement.HttpResponse

/** Removes the active cape; resolves with the raw API response. */
suspend fun clearCape(token: String): HttpResponse = PolyPlusClient.HTTP.delete("https://api.minecraftservices.com/minecraft/profile/capes/active") {
    // The token is applied only to this request builder, not to the shared client.
    with(MojangAuth) { authorize(token) }
}
