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

/** SO2: the lobby's Social page (LobbyPage.Social), once shown, loads the player's friend requests and world invites. */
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
    fun `blocking a player from their friend request asks first, and the block confirmed there is listed by the backend`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            val beaId = bea.getProfileId().toString()
            runBlocking {
                services.signInAs(bea)
                SocialApi.sendRequest(alex.getProfileId().toString()).getOrThrow()
                services.signInAs(alex)
            }
            PolyConnection.reconnect()
            waitFor { services.backend.realtime.isOnline(alex.getProfileId()!!) }
            drawn({ SocialPage(onBack = {}) }) {
                waitFor { shows("Wants to be friends") }
                // The request's menu, in the inbox drawn after the conversations' menus.
                click("More", last = true)
                click("Block")
                assertTrue(shows(Regex("Block .+\\?")))
                clickOnly("Block")
                waitFor { runBlocking { SocialApi.blocked().getOrThrow() }.any { it.player == beaId } }
            }
        }
    }
}
