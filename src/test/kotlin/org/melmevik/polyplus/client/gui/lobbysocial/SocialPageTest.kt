/*
 * Drives the lobby's Social page against a signed-in test backend that has several accounts. Each
 * test first acts as the other accounts, sending a friend request or world invites. It then signs
 * back in as the viewing account, reconnects the realtime connection and waits until the backend
 * counts that account online, so the page loads with its session. The page is then drawn, in a
 * bare ImageComposeScene or through drawn, and the test polls the shared repositories or the drawn
 * text. State the page leaves behind, such as the game directory and the bridge's known friends,
 * is put back in finally blocks.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.fabricmc.loader.api.FabricLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.network.http.SessionsApi
import org.melmevik.polyplus.client.network.http.SocialApi
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.GalaSocialBridge
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.social.SessionsRepository
import org.melmevik.polyplus.waitFor

/** The lobby's Social page (LobbyPage.Social), once shown, loads the player's friend requests and world invites, and a world invite declined there stays declined; a menu's confirm prompt shows over it; its roster's headings and request rows keep the friend rows' side padding. */
class SocialPageTest {
    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun `the Social page shows a friend request and a world invite sent to the player`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            val alexId = alex.getProfileId().toString()
            val beaId = bea.getProfileId().toString()
            // The request and the invite are sent while signed in as the second account; the
            // session then goes back to the first account, whose view the page shows.
            runBlocking {
                services.signInAs(bea)
                SocialApi.sendRequest(alexId).getOrThrow()
                SessionsApi.invite("bea-world", alexId).getOrThrow()
                services.signInAs(alex)
            }
            // Reconnecting after the sign-in switch makes the realtime connection carry the
            // viewer's session, and the wait keeps the page from loading before the backend counts
            // that account online.
            PolyConnection.reconnect()
            waitFor { services.backend.realtime.isOnline(alex.getProfileId()!!) }
            val scene = ImageComposeScene(854, 480) { SocialPage(onBack = {}) }
            try {
                waitFor {
                    // Each poll draws one frame so the page's composition and effects keep
                    // running; the returned image is closed at once, since only the repositories
                    // are checked.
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
                // Session ids are the host's name plus -world, so both invites must be loaded, in
                // the order they were sent, before Decline is clicked. The waits that follow
                // expect the clicked Decline to belong to the first invite.
                waitFor { SessionsRepository.incomingInvites.value.map { it.sessionId } == listOf("Bea-world", "Cal-world") && shows("Bea's world") && shows("Cal's world") }
                click("Decline")
                waitFor { !shows("Bea's world") }
                // Reading the invites from the backend again shows that the decline was stored
                // there, and not only dropped from the page's list.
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
                // blocked can only turn true through the callback given to the menu item, and the
                // test expects it to be set once the prompt's Block is clicked.
                blockMenuItem("Bea") { blocked = true }.onClick()
                waitFor { shows("Block Bea?") }
                clickOnly("Block")
                assertTrue(blocked)
            }
        }
    }

    @Test
    fun `the roster's headings and the request rows line up with the friend rows' padding`() {
        SignedInBackend("Alex", "Bea", "Cy").use { services ->
            val (alex, bea, cy) = services.accounts
            val loader = FabricLoader.getInstance()
            val gameDir = loader.gameDir
            val dir = Files.createDirectories(Files.createTempDirectory("social-rows").resolve("config"))
            // The file lists the second account as an offline friend, which gives the roster an
            // Offline row to measure against; note that online is written as a string.
            Files.writeString(dir.resolve("gala_social.json"), """{"friends": [{"player": "${bea.getProfileId()}", "online": "false"}]}""")
            loader.setGameDir(dir.parent)
            runBlocking {
                services.signInAs(cy)
                SocialApi.sendRequest(alex.getProfileId().toString()).getOrThrow()
                services.signInAs(alex)
            }
            try {
                drawn({ SocialPage(onBack = {}) }) {
                    waitFor { shows("OFFLINE") && shows(Regex("Requests .+")) }
                    // A friend row's head and name sit 8 dp inside the row; the heading and a request's head start there too.
                    val row = bounds("Offline").left
                    assertEquals(row + 8, textBounds("OFFLINE").single().left)
                    click("Requests 1")
                    // With the friend row's left edge at 100, the request text is expected at 100
                    // + 8 + 32 + 10 = 150.
                    assertEquals(row + 8 + 32 + 10, textBounds("Wants to be friends").minOf { it.left })
                }
            } finally {
                loader.setGameDir(gameDir)
                @Suppress("UNCHECKED_CAST")
                (GalaSocialBridge::class.java.getDeclaredField("knownFriends").apply { isAccessible = true }.get(null) as MutableMap<String, *>).clear()
                // The page's loads waited out, Bea and her conversation are forgotten.
                runBlocking { FriendsRepository.loadFriends(); GroupsRepository.loadGroups() }
                GroupsRepository.groupsPaging.removeIf { it.name == bea.getProfileId().toString() }
            }
        }
    }
}
