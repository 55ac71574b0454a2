/*
 * Exercises the social HTTP API, and the repositories built on it, against one backend with three
 * accounts. The backend is created once for the class and closed after all its tests, so state
 * such as Bea's blocked list carries from one test to the next. Each test picks the caller with
 * signInAs before its calls. The first test runs a request through acceptance, a token refresh,
 * blocking across pages, and the PagedList built on the same page route. The others check that a
 * status choice applies locally before the backend has it, and that the add-friend dialog resolves
 * names.
 */
package org.melmevik.polyplus.client.social

import java.util.UUID
import kotlinx.coroutines.runBlocking
import net.minecraft.client.User
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.gui.AddFriendDialog
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.network.http.AccountApi
import org.melmevik.polyplus.client.network.http.SocialApi
import org.melmevik.polyplus.client.network.http.responses.BlockedPlayer
import org.melmevik.polyplus.client.network.http.responses.PlayerStatus
import org.melmevik.polyplus.waitFor

class FriendRequestsTest {
    companion object {
        private lateinit var services: SignedInBackend
        /**
         * These are getters rather than stored values because services is only assigned in
         * start(); reading them any earlier would throw the lateinit error.
         */
        private val backend get() = services.backend
        private val alex get() = services.accounts[0]
        private val bea get() = services.accounts[1]
        private val cleo get() = services.accounts[2]

        @JvmStatic
        @BeforeAll
        fun start() {
            services = SignedInBackend("Alex", "Bea", "Cleo")
        }

        @JvmStatic
        @AfterAll
        fun stop() = services.close()

        private fun signInAs(account: User) = services.signInAs(account)
    }

    @Test
    fun `a friend request reaches the other player, who accepts it, and a refused token is refreshed once`() = runBlocking<Unit> {
        signInAs(alex)
        val sent = SocialApi.sendRequest(bea.getProfileId().toString()).getOrThrow()
        // Right after sending, Alex's first outgoing page holds exactly one request, equal to what
        // sendRequest returned.
        assertEquals(listOf(sent), SocialApi.outgoingRequestsPage(null).getOrThrow().items)

        signInAs(bea)
        val incoming = SocialApi.incomingRequestsPage(null).getOrThrow().items.single()
        assertEquals(alex.getProfileId().toString(), incoming.player)
        // Bea's token expires: the next call signs in again and goes through.
        backend.expireTokens()
        SocialApi.acceptRequest(incoming.id).getOrThrow()
        assertEquals(emptyList<Any>(), SocialApi.incomingRequestsPage(null).getOrThrow().items)
        assertEquals(setOf(alex.getProfileId().toString()), backend.social.friendsOf(bea.getProfileId()!!))
        // The request is gone now, so answering it again fails rather than reporting success.
        assertTrue(SocialApi.acceptRequest(incoming.id).isFailure)

        // Blocking ends the friendship; the blocked list walks every page (50 a page) to the end.
        val others = List(50) { UUID.randomUUID().toString() }
        for (player in others + alex.getProfileId().toString()) SocialApi.block(player).getOrThrow()
        assertTrue(backend.social.friendsOf(bea.getProfileId()!!).isEmpty())
        assertEquals(50, SocialApi.blockedPage(null).getOrThrow().items.size)
        assertEquals(51, SocialApi.blocked().getOrThrow().size)
        SocialApi.unblock(alex.getProfileId().toString()).getOrThrow()
        // Once Alex is unblocked, the 50 others remain; comparing with sorted() expects the
        // backend to return them ordered by player id.
        assertEquals(others.sorted(), SocialApi.blocked().getOrThrow().map { it.player })

        // The social lists page through the same routes: a first page, then the rest on demand.
        SocialApi.block(alex.getProfileId().toString()).getOrThrow()
        // Alex is blocked again so the list once more spans two pages, 50 and 1.
        val list = PagedList(label = "blocked players", keyOf = BlockedPlayer::player, fetch = SocialApi::blockedPage)
        list.refresh().join()
        // refresh loads only the first page: 50 items, with hasMore true because a second page
        // exists.
        assertEquals(50 to true, list.items.value.size to list.hasMore.value)
        list.loadMore()
        // loadMore runs in the background, so this polls up to 500 times at 20 ms, about 10 s,
        // until hasMore turns false.
        repeat(500) { if (list.hasMore.value) Thread.sleep(20) }
        // Counting distinct entries, 51 means every blocked player arrived once the second page
        // was added.
        assertEquals(51, list.items.value.distinct().size)
    }

    @Test
    fun `a status choice is shown at once and kept by the backend`() {
        signInAs(alex)
        runBlocking { PlayerStatusRepository.refresh().join() }
        assertEquals(PlayerStatus.Online, PlayerStatusRepository.status.value)
        PlayerStatusRepository.set(PlayerStatus.Offline)
        // The new status is checked at once, with no wait, so set must update the local value
        // before the backend write completes.
        assertEquals(PlayerStatus.Offline, PlayerStatusRepository.status.value)
        val deadline = System.currentTimeMillis() + 10_000
        // The backend is polled for up to 10 s; getOrNull lets a failed read count as not yet
        // applied and keeps polling.
        while (runBlocking { AccountApi.status().getOrNull() } != PlayerStatus.Offline && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(PlayerStatus.Offline, runBlocking { AccountApi.status().getOrThrow() })
    }

    @Test
    fun `Add friend finds a player by name through Mojang's name lookup and refuses a name no one has`() {
        signInAs(cleo)
        // drawn renders the dialog and runs the block against it; type(0, …) fills its first text
        // field.
        drawn({ AddFriendDialog {} }) {
            type(0, "alex")
            click("Send request")
        }
        val alexId = alex.getProfileId().toString()
        // The request goes out asynchronously after the click, so Cleo's outgoing page is polled
        // until Alex's id appears in it.
        waitFor { runBlocking { SocialApi.outgoingRequestsPage(null).getOrNull()?.items.orEmpty().any { it.player == alexId } } }
        drawn({ AddFriendDialog {} }) {
            type(0, "Alx")
            click("Send request")
        }
        // A name with no player behind it yields this notification instead of a request.
        waitFor { Notifications.shown.toList().any { it.message == "No player is named Alx" } }
    }
}
