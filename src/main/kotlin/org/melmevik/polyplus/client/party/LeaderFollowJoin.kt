/*
 * Follows a party host into their hosted session: it looks up pending incoming invites, enters at
 * once if one matches the host's session, and otherwise sends a join request. Each outcome clears
 * host.joining and applies its result inside runOnMain, after the network call has finished.
 */
package org.melmevik.polyplus.client.party

import org.melmevik.polyplus.client.network.http.PartyApi
import org.melmevik.polyplus.client.network.http.SessionsApi
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Joins the host's session directly when an invite to it is already pending, otherwise asks the host to let us in.
 */
internal suspend fun LeaderFollow.joinHosted(host: LeaderFollow.Hosted) {
    val query = SessionsApi.incomingInvites()
    query.exceptionOrNull()?.let { e ->
        LOGGER.error("Failed to look up session {} to join the party leader", host.sessionId, e)
        ClientPlatform.runOnMain {
            host.joining = false
            SocialErrors.emit("Couldn't reach Gala Client to join ${host.name}'s world", e)
        }
        // A failed lookup ends here, so no join request is sent.
        return
    }
    val flight = query.getOrThrow().firstOrNull { it.sessionId == host.sessionId }
    if (flight != null) {
        ClientPlatform.runOnMain {
            host.joining = false
            enter(host, flight)
        }
        return
    }
    val send = PartyApi.requestHostedJoin(host.sessionId)
    ClientPlatform.runOnMain {
        host.joining = false
        if (send.isSuccess) {
            val received = send.getOrThrow()
            markRequested(host, received.id, received.expiresAt)
        }
        // A Result is either success or failure, so exactly one of markRequested or requestFailed
        // runs.
        send.exceptionOrNull()?.let { e -> requestFailed(host, e) }
    }
}
