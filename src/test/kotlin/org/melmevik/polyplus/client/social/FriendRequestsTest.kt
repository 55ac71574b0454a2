package org.melmevik.polyplus.client.social

import java.util.UUID
import kotlinx.coroutines.runBlocking
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.User
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.AccountApi
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.network.http.SocialApi
import org.melmevik.polyplus.client.network.http.responses.BlockedPlayer
import org.melmevik.polyplus.client.network.http.responses.PlayerStatus
import standin.LocalBackend
import standin.SessionServer

class FriendRequestsTest {
    companion object {
        private val session = SessionServer()
        private val backend = LocalBackend(session.url)
        private val alex = User("Alex", UUID.randomUUID(), "alex-access")
        private val bea = User("Bea", UUID.randomUUID(), "bea-access")
        private val apiUrl = PolyPlusConfig.apiUrl
        private lateinit var user: User

        @JvmStatic
        @BeforeAll
        fun start() {
            val minecraft = runCatching { Minecraft.getInstance() }.getOrElse { KnotClient.start() }
            user = minecraft.user
            for (it in listOf(alex, bea)) session.addAccount(it.getName(), it.getProfileId()!!, it.getAccessToken())
            System.setProperty("polyplus.sessionserver.url", session.url)
            PolyPlusConfig.apiUrl = backend.url
            PolyPlusConfig.acceptedTermsVersion = "1"
            PolyPlusConfig.acceptedPrivacyVersion = "1"
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            PolyPlusConfig.apiUrl = apiUrl
            Minecraft.getInstance().user = user
            System.clearProperty("polyplus.sessionserver.url")
            backend.close()
            session.close()
        }

        private fun signInAs(account: User) = runBlocking {
            Minecraft.getInstance().user = account
            PolyAuthorization.reset()
        }
    }

    @Test
    fun `a friend request reaches the other player, who accepts it, and a refused token is refreshed once`() = runBlocking<Unit> {
        signInAs(alex)
        val sent = SocialApi.sendRequest(bea.getProfileId().toString()).getOrThrow()
        assertEquals(listOf(sent), SocialApi.outgoingRequestsPage(null).getOrThrow().items)

        signInAs(bea)
        val incoming = SocialApi.incomingRequestsPage(null).getOrThrow().items.single()
        assertEquals(alex.getProfileId().toString(), incoming.player)
        // Bea's token expires: the next call signs in again and goes through.
        backend.expireTokens()
        SocialApi.acceptRequest(incoming.id).getOrThrow()
        assertEquals(emptyList<Any>(), SocialApi.incomingRequestsPage(null).getOrThrow().items)
        assertEquals(setOf(alex.getProfileId().toString()), backend.social.friendsOf(bea.getProfileId()!!))

        // Blocking ends the friendship; the blocked list walks every page (50 a page) to the end.
        val others = List(50) { UUID.randomUUID().toString() }
        for (player in others + alex.getProfileId().toString()) SocialApi.block(player).getOrThrow()
        assertTrue(backend.social.friendsOf(bea.getProfileId()!!).isEmpty())
        assertEquals(50, SocialApi.blockedPage(null).getOrThrow().items.size)
        assertEquals(51, SocialApi.blocked().getOrThrow().size)
        SocialApi.unblock(alex.getProfileId().toString()).getOrThrow()
        assertEquals(others.sorted(), SocialApi.blocked().getOrThrow().map { it.player })

        // The social lists page through the same routes: a first page, then the rest on demand.
        SocialApi.block(alex.getProfileId().toString()).getOrThrow()
        val list = PagedList(label = "blocked players", keyOf = BlockedPlayer::player, fetch = SocialApi::blockedPage)
        list.refresh().join()
        assertEquals(50 to true, list.items.value.size to list.hasMore.value)
        list.loadMore()
        repeat(500) { if (list.hasMore.value) Thread.sleep(20) }
        assertEquals(51, list.items.value.distinct().size)
    }

    @Test
    fun `a status choice is shown at once and kept by the backend`() {
        signInAs(alex)
        runBlocking { PlayerStatusRepository.refresh().join() }
        assertEquals(PlayerStatus.Online, PlayerStatusRepository.status.value)
        PlayerStatusRepository.set(PlayerStatus.Offline)
        assertEquals(PlayerStatus.Offline, PlayerStatusRepository.status.value)
        val deadline = System.currentTimeMillis() + 10_000
        while (runBlocking { AccountApi.status().getOrNull() } != PlayerStatus.Offline && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(PlayerStatus.Offline, runBlocking { AccountApi.status().getOrThrow() })
    }
}
