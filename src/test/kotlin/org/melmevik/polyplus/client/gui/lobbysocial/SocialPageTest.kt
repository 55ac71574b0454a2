package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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

/** SO2: the lobby's Social page (LobbyPage.Social), once shown, loads the player's friend requests and world invites, and names their players. */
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

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun `the Social page names the player a sent friend request went to`() {
        SignedInBackend("Cleo", "Dan").use { services ->
            val dan = services.accounts[1]
            runBlocking { SocialApi.sendRequest(dan.getProfileId().toString()).getOrThrow() }
            val scene = ImageComposeScene(854, 480) { SocialPage(onBack = {}) }
            fun SemanticsNode.texts(): List<String> =
                config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }
            try {
                waitFor {
                    scene.render(System.nanoTime()).close()
                    scene.semanticsOwners.any { "Dan" in it.rootSemanticsNode.texts() }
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
