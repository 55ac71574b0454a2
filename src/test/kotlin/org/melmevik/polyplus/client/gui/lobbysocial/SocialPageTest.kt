package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.network.http.SessionsApi
import org.melmevik.polyplus.client.network.http.SocialApi
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.SessionsRepository
import org.melmevik.polyplus.waitFor

/** SO2: the lobby's Social page (LobbyPage.Social), once shown, loads the player's friend requests and world invites, and a world invite declined there stays declined; a menu's confirm prompt shows over it. */
class SocialPageTest {
    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun `the Social page shows a friend request and a world invite sent to the player`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            val alexId = alex.getProfileId().toString()
            val beaId = bea.getProfileId().toString()
            runBlocking {
                services.signInAs(bea)
                SocialApi.sendRequest(alexId).getOrThrow()
                SessionsApi.invite("bea-world", alexId).getOrThrow()
                services.signInAs(alex)
            }
            PolyConnection.reconnect()
            waitFor { services.backend.realtime.isOnline(alex.getProfileId()!!) }
            val scene = ImageComposeScene(854, 480) { SocialPage(onBack = {}) }
            try {
                waitFor {
                    scene.render(System.nanoTime()).close()
                    FriendsRepository.incomingRequests.value.any { it.player == beaId } &&
                        SessionsRepository.incomingInvites.value.any { it.sessionId == "bea-world" && it.sender == beaId }
                }
            } finally {
                scene.close()
            }
        }
    }

    @Test
    fun `a world invite declined on the Social page stays off it when the invites are read again, another stays`() {
        SignedInBackend("Alex", "Bea", "Cal").use { services ->
            val (alex, bea, cal) = services.accounts
            runBlocking {
                for (host in listOf(bea, cal)) {
                    services.signInAs(host)
                    SessionsApi.invite("${host.name}-world", alex.getProfileId().toString()).getOrThrow()
                }
                services.signInAs(alex)
            }
            PolyConnection.reconnect()
            waitFor { services.backend.realtime.isOnline(alex.getProfileId()!!) }
            drawn({ SocialPage(onBack = {}) }) {
                waitFor { SessionsRepository.incomingInvites.value.map { it.sessionId } == listOf("Bea-world", "Cal-world") && shows("Bea's world") && shows("Cal's world") }
                click("Decline")
                waitFor { !shows("Bea's world") }
                runBlocking { SessionsRepository.loadIncoming() }
                assertTrue(!shows("Bea's world") && shows("Cal's world"))
            }
        }
    }

    @Test
    fun `a menu's Block asks over the Social page, and its confirm blocks`() {
        SignedInBackend("Alex").use {
            var blocked = false
            drawn({ SocialPage(onBack = {}) }) {
                blockMenuItem("Bea") { blocked = true }.onClick()
                waitFor { shows("Block Bea?") }
                clickOnly("Block")
                assertTrue(blocked)
            }
        }
    }
}
