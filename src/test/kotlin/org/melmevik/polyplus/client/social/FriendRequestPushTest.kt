/*
 * Checks that FriendsRepository keeps its lists current from the backend's realtime connection,
 * not from explicit reloads. The first test connects Alex's socket, has him send a request, lets
 * Bea accept it over HTTP, and waits for Alex's outgoing list to lose it. The second test loads
 * Alex's incoming requests once. Cleo then sends one, and a second load must post a notification
 * naming her. API calls use the account most recently passed to signInAs, so each call follows the
 * matching switch.
 */
package org.melmevik.polyplus.client.social

import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.network.http.SocialApi
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.waitFor

/** The friend lists follow what the websocket tells (FriendsRepository.earlyInitialize, at start), and a new request is announced. */
class FriendRequestPushTest {
    @Test
    fun `a sent request leaves the sender's outgoing list when the other player accepts it`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            val beaId = bea.getProfileId().toString()
            // The socket is reconnected, and the test waits until the backend reports Alex online.
            // Only then is the request sent, so the later push has a live connection to reach.
            PolyConnection.reconnect()
            waitFor { services.backend.realtime.isOnline(alex.getProfileId()!!) }
            FriendsRepository.sendRequest(beaId)
            waitFor { FriendsRepository.outgoingRequests.value.any { it.player == beaId } }
            // The request's id is captured now because, once accepted, the entry leaves the list
            // and cannot be read back.
            val sent = FriendsRepository.outgoingRequests.value.first { it.player == beaId }

            services.signInAs(bea)
            runBlocking { SocialApi.acceptRequest(sent.id).getOrThrow() }
            // Alex's list has to change with no reload call after this, so the change can only
            // come through the socket.
            services.signInAs(alex)
            waitFor { FriendsRepository.outgoingRequests.value.none { it.id == sent.id } }
        }
    }

    @Test
    fun `a request that came in since the last sync is announced by its sender's name`() {
        SignedInBackend("Alex", "Cleo").use { services ->
            val (alex, cleo) = services.accounts
            // This first load is the baseline: only requests that arrive after it count as new and
            // are announced.
            runBlocking { FriendsRepository.loadIncomingRequests() }
            services.signInAs(cleo)
            runBlocking {
                // A request elsewhere first, so this one's id (the notice's once-only key) is no other test's.
                SocialApi.sendRequest(UUID.randomUUID().toString()).getOrThrow()
                SocialApi.sendRequest(alex.getProfileId().toString()).getOrThrow()
            }
            services.signInAs(alex)
            runBlocking { FriendsRepository.loadIncomingRequests() }
            waitFor { Notifications.shown.toList().any { it.message == "Cleo sent you a friend request" } }
        }
    }
}
