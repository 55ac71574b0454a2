package org.melmevik.polyplus.client.network.http

import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.responses.SessionInvite

/** The backend's hosted-world session routes. */
object SessionsApi {
    /** The invites into hosted worlds that the signed-in account has received. */
    suspend fun incomingInvites(): Result<List<SessionInvite>> =
        PolyPlusClient.HTTP.getBodyAuthorized("${PolyPlusConfig.apiUrl}/v1/sessions/invites/incoming")

    /** Invites [player] into the hosted world [session]. */
    suspend fun invite(session: String, player: String): Result<SessionInvite> =
        PolyPlusClient.HTTP.postBodyAuthorized("${PolyPlusConfig.apiUrl}/v1/sessions/$session/invites/$player")

    /** Turns down the invite [id]: the backend lists it no more. */
    suspend fun decline(id: Int): Result<Unit> =
        PolyPlusClient.HTTP.postBodyAuthorized("${PolyPlusConfig.apiUrl}/v1/sessions/invites/$id/decline")
}
