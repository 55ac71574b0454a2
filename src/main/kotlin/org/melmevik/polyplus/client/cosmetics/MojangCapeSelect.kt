/*
 * Makes the local account's active cape the one with the given id, which may be null, by sending a
 * PUT with the token's authorization and a JSON body.
 */
package org.melmevik.polyplus.client.cosmetics

import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.MojangCapeService.SelectCapeRequest
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Sends [capeId] as the active cape of the account behind [token]. */
private suspend fun selectCape(token: String, capeId: String?): HttpResponse = PolyPlusClient.HTTP.put("https://api.minecraftservices.com/minecraft/profile/capes/active") {
    // authorize is a member extension of MojangAuth, so it can only be called inside this with
    // scope.
    with(MojangAuth) { authorize(token) }
    contentType(ContentType.Application.Json)
    setBody(SelectCapeRequest(capeId))
}
