/*
 * Checks the client's bridge to the Gala social service in two modes. With no Gala account read,
 * friends and a lounge come from gala_social.json under the game folder's config. With an account
 * written to gala_account.json, loaded by GalaAccountService.load, and polyplus.gala.social.url
 * pointed at the local backend, friends, direct-message threads, unread flags and presence come
 * from the backend. Each test runs in a fresh temporary game folder, set before the test and
 * restored after it. GalaSocialBridge's private knownFriends cache and the repositories are
 * static, so the backend tests clear the cache by reflection and reload friends in finally, and
 * most also drop their thread from groupsPaging.
 */
package org.melmevik.polyplus.client.social

import androidx.compose.ui.ImageComposeScene
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.header
import io.ktor.websocket.close
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.User
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.NexGemsService
import org.melmevik.polyplus.client.gui.lobbysocial.LiveConversation
import org.melmevik.polyplus.client.gui.lobbysocial.LiveSocialSource
import org.melmevik.polyplus.client.gui.lobbysocial.SocialChatLink
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPage
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.network.http.AccountApi
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.network.http.SocialApi
import org.melmevik.polyplus.client.network.http.responses.PlayerStatus
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.waitFor

class GalaSocialTest {
    /**
     * The real game folder, restored after each test.
     */
    private lateinit var gameDir: Path
    /**
     * This test's temporary game folder, where the account and social files are written and read.
     */
    private lateinit var dir: Path

    @BeforeEach
    fun start() {
        // Starts the game client only when getInstance throws; once an instance exists, later
        // tests reuse it.
        runCatching { Minecraft.getInstance() }.getOrElse { KnotClient.start() }
        gameDir = FabricLoader.getInstance().gameDir
        dir = Files.createTempDirectory("gala")
        FabricLoader.getInstance().setGameDir(dir)
    }

    @AfterEach
    fun stop() {
        FabricLoader.getInstance().setGameDir(gameDir)
    }

    @Test
    fun `friends come from the launcher's gala_social file, and a message sent without an account is kept in it`() = runBlocking<Unit> {
        // The file lists Kai twice in different case, once with online "false", and Noor without
        // an online field.
        Files.writeString(
            dir.resolve("config").also { Files.createDirectories(it) }.resolve("gala_social.json"),
            """{"friends": [{"player": "Kai", "online": "false", "since": "2026-01-02T00:00:00Z"}, {"player": "kai"}, {"player": "Noor"}]}""",
        )
        // friendsPage is read here from the file written above.
        val friends = SocialApi.friendsPage(null).getOrThrow()
        // One entry a name whatever its case; a missing "online" counts as online; no further page.
        assertEquals(listOf("Kai" to PlayerStatus.Offline, "Noor" to PlayerStatus.Online), friends.items.map { it.player to it.status })
        // A null cursor means there is no second page to fetch.
        assertEquals(null, friends.cursor)

        // The conversations: a direct chat with each friend, the lounge last.
        GroupsRepository.refreshGroups().join()
        val groups = GroupsRepository.groups.value
        assertEquals(setOf("Kai", "Noor"), groups.dropLast(1).map { it.name }.toSet())
        assertEquals("Gala Lounge", groups.last().name)

        // openDirectMessage takes the friend's name; the returned id then addresses both
        // sendMessage and messages.
        val chat = GalaSocialBridge.openDirectMessage("Noor").getOrThrow()
        GalaSocialBridge.sendMessage(chat.id, "hi Noor").getOrThrow()
        assertEquals("hi Noor", GalaSocialBridge.messages(chat.id).getOrThrow().last().content)
        // The file the friends came from is rewritten with the conversation's last message.
        val saved = Files.readString(dir.resolve("config/gala_social.json"))
        // The checks look for the pretty-printed form, a space after each colon, so they depend on
        // how the file is formatted.
        assertTrue("\"content\": \"hi Noor\"" in saved, saved)
        assertTrue("\"player\": \"Noor\"" in saved, saved)
    }

    /** Also the Social page's loads of the Gala lists: an unchanged load gives an equal list (the page loads again on each change). */
    @Test
    fun `an accepted friend request makes a friend, read from the Gala social service the backend stands in for, whose messages make a thread named for them`() = runBlocking<Unit> {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            val beaId = bea.getProfileId().toString()
            SocialApi.sendRequest(beaId).getOrThrow()
            services.signInAs(bea)
            SocialApi.acceptRequest(SocialApi.incomingRequestsPage(null).getOrThrow().items.single().id).getOrThrow()
            services.signInAs(alex)
            // Alex's Gala account, signed in as the launcher leaves it in the game folder: the accounts service's token.
            val token = services.backend.galaAccounts.run { signIn(addAccount("Alex", player = alex.getProfileId())) }
            Files.writeString(dir.resolve("gala_account.json"), """{"id":"gala_alex","username":"Alex","token":"$token"}""")
            GalaAccountService.load()
            // With this property set, the friends and threads below are read from the backend
            // instead of from a file.
            System.setProperty("polyplus.gala.social.url", services.backend.url)
            // The scene is made before try so finally can close it whatever fails.
            val scene = ImageComposeScene(10, 10)
            try {
                FriendsRepository.loadFriends()
                // The test waits until Bea appears as a friend before capturing the list.
                waitFor { FriendsRepository.isFriend(bea.getProfileId()!!) }
                val friends = FriendsRepository.friends.value
                FriendsRepository.loadFriends()
                // assertSame, not assertEquals: a reload with nothing changed must keep the very
                // same list instance, so no new value is emitted.
                assertSame(friends, FriendsRepository.friends.value)

                // Bea writes twice: the conversation, read when first seen, is unread after the second, and stays so over a load.
                val beaToken = services.backend.galaAccounts.run { signIn(addAccount("Bea", player = bea.getProfileId())) }
                // send posts a direct message from Bea to Alex on the backend's dm route using
                // Bea's token; peerUsername carries Alex's profile id. The 5 ms sleep makes a
                // later message carry a later send time.
                val send = { text: String ->
                    val request = HttpRequest.newBuilder(URI("${services.backend.url}/api/account/dm/send")).header("Authorization", "Bearer $beaToken")
                        .POST(HttpRequest.BodyPublishers.ofString("""{"peerUsername":"${alex.getProfileId()}","text":"$text"}""")).build()
                    assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode())
                    Thread.sleep(5)
                }
                send("hi")
                GroupsRepository.refreshGroups().join()
                // The thread is named by Bea's profile id here; the page later titles it with her
                // name.
                val chat = GroupsRepository.groups.value.first { it.name == beaId }.id
                // loadUnreads after the first message sets the baseline, and the same call after
                // "there?" must then flag the thread unread.
                GroupsRepository.loadUnreads(listOf(chat)).join()
                send("there?")
                GroupsRepository.refreshGroups().join()
                GroupsRepository.loadUnreads(listOf(chat)).join()
                val groups = GroupsRepository.groups.value
                assertTrue(groups.first { it.id == chat }.unread)
                GroupsRepository.refreshGroups().join()
                // A further refresh with nothing new keeps both the unread flag and the same list
                // instance.
                assertSame(groups, GroupsRepository.groups.value)

                // The Social page titles the thread with Bea's name, not the player's.
                var snapshot: SocialSnapshot? = null
                // snapshot() is composable, so it runs inside the scene; each render recomposes it
                // and assigns a fresh snapshot.
                scene.setContent { snapshot = LiveSocialSource().snapshot() }
                waitFor {
                    scene.render(System.nanoTime()).close()
                    // The expected title is built from PlayerNamesRepository.nameOr(beaId) rather
                    // than a literal name.
                    snapshot?.threads?.firstOrNull { it.id == chat }?.title == PlayerNamesRepository.nameOr(beaId)
                }
            } finally {
                scene.close()
                System.clearProperty("polyplus.gala.social.url")
                GalaAccountService.signOut()
                // Waits out the loads the page began, then forgets Bea: the bridge keeps every friend it has read.
                FriendsRepository.loadFriends()
                GroupsRepository.loadGroups()
                @Suppress("UNCHECKED_CAST")
                (GalaSocialBridge::class.java.getDeclaredField("knownFriends").apply { isAccessible = true }.get(null) as MutableMap<String, *>).clear()
                FriendsRepository.loadFriends()
                // Bea's thread is removed from the paged groups so later tests do not find it.
                GroupsRepository.groupsPaging.removeIf { it.name == beaId }
            }
        }
    }

    /** The file the bridge saves its lists to on each message sent names no friend the service has let go since. */
    @Test
    fun `a removed friend and a blocked player stay off the friends list after a message and after a restart, the service's friends stay`() = runBlocking<Unit> {
        SignedInBackend("Alex", "Bea", "Cy", "Dee").use { services ->
            val (alex, bea, cy, dee) = services.accounts.map { it.getProfileId().toString() }
            // The friendships exist only on the backend side; the client learns of them through
            // the Gala social service.
            for (friend in listOf(bea, cy, dee)) services.backend.social.befriend(alex, friend)
            galaSignIn(services, services.steve)
            // Reads one page of friends as a set of player ids.
            suspend fun friends() = SocialApi.friendsPage(null).getOrThrow().items.map { it.player }.toSet()
            @Suppress("UNCHECKED_CAST")
            val knownFriends = GalaSocialBridge::class.java.getDeclaredField("knownFriends").apply { isAccessible = true }.get(null) as MutableMap<String, *>
            try {
                assertEquals(setOf(bea, cy, dee), friends())
                val chat = GalaSocialBridge.openDirectMessage(cy).getOrThrow().id
                // Sending the message saves the bridge's lists to gala_social.json in the game
                // folder, at this point with all three friends.
                GalaSocialBridge.sendMessage(chat, "hi").getOrThrow()
                // Removing Bea and blocking Dee change the service's lists; the saved file is not
                // rewritten until the next message.
                SocialApi.removeFriend(bea).getOrThrow()
                SocialApi.block(dee).getOrThrow()
                // A restart: the bridge's cache is gone, the file saved with the message still names all three.
                knownFriends.clear()
                // The file still names Bea, so the read after it must follow the service's list,
                // not the file.
                assertTrue("\"player\": \"$bea\"" in Files.readString(dir.resolve("gala_social.json")))
                // Only Cy remains: Bea was removed and Dee was blocked.
                assertEquals(setOf(cy), friends())
                // A second message saves the lists again; the friends stay {Cy}, so the save did
                // not bring Bea or Dee back.
                GalaSocialBridge.sendMessage(chat, "still there?").getOrThrow()
                assertEquals(setOf(cy), friends())
            } finally {
                System.clearProperty("polyplus.gala.social.url")
                GalaAccountService.signOut()
                knownFriends.clear()
            }
        }
    }

    /** The conversation open on the Social page loads its messages while shown (006's LiveConversation, through the page's conversation pane). */
    @Test
    fun `a reply to the conversation open on the Social page shows there within seconds`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            services.backend.social.befriend(alex.getProfileId().toString(), bea.getProfileId().toString())
            // Bea is signed in first only to take her Gala token; Alex's sign-in right after
            // rewrites gala_account.json.
            galaSignIn(services, bea)
            // The token is read now, before Alex's sign-in replaces the loaded account.
            val beaToken = GalaAccountService.account!!.token
            galaSignIn(services, alex)
            try {
                // The lists the page shows, and the thread opened there, as a click on its row opens it.
                runBlocking { FriendsRepository.loadFriends(); GroupsRepository.loadGroups() }
                // SocialChatLink.open selects the conversation the page opens on, here the thread
                // named by Bea's profile id.
                SocialChatLink.open(LiveConversation(GroupsRepository.groups.value.first { it.name == bea.getProfileId().toString() }.id, "Bea"))
                drawn({ SocialPage(onBack = {}) }) {
                    // Waiting for text that starts with "Message " confirms the conversation pane
                    // is shown before Bea's reply is sent.
                    waitFor { shows(Regex("Message .+")) }
                    val request = HttpRequest.newBuilder(URI("${services.backend.url}/api/account/dm/send")).header("Authorization", "Bearer $beaToken")
                        .POST(HttpRequest.BodyPublishers.ofString("""{"peerUsername":"${alex.getProfileId()}","text":"are you there?"}""")).build()
                    assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode())
                    // No reload is called in this block, so the reply can only come through the
                    // open conversation's own loading.
                    waitFor { shows("are you there?") }
                }
            } finally {
                // The link is closed so pages in later tests open without this conversation.
                SocialChatLink.close()
                System.clearProperty("polyplus.gala.social.url")
                GalaAccountService.signOut()
                (GalaSocialBridge::class.java.getDeclaredField("knownFriends").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
                runBlocking { FriendsRepository.loadFriends() }
                GroupsRepository.groupsPaging.removeIf { it.name == bea.getProfileId().toString() }
            }
        }
    }

    /** A friend's chosen status (Appear offline, then Online) reaches the player's friends list live over the websocket, and stays when the list is read again. */
    @Test
    fun `a friend who appears offline is listed offline, live and when the list is read again, and online once they set online`() = runBlocking<Unit> {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            val beaId = bea.getProfileId().toString()
            services.backend.social.befriend(alex.getProfileId().toString(), beaId)
            services.signInAs(bea)
            // Bea's token, taken while signed in as her, opens her websocket below.
            val beaToken = PolyAuthorization.current()
            // Bea, online on her own client.
            val beaSocket = PolyPlusClient.HTTP.config { install(WebSockets) }
                .webSocketSession(services.backend.realtime.url) { header("Authorization", "Bearer $beaToken") }
            services.signInAs(alex)
            galaSignIn(services, alex)
            // Returns null when Bea is missing from the list, which fails both the wait and the
            // assertions.
            fun beaOnline() = FriendsRepository.friends.value.firstOrNull { it.player == beaId }?.online
            try {
                PolyConnection.reconnect()
                // Alex's own connection must be up before Bea's status changes, because the
                // changes have to arrive live.
                waitFor { services.backend.realtime.isOnline(alex.getProfileId()!!) }
                FriendsRepository.loadFriends()
                assertEquals(true, beaOnline())
                // Offline first, then Online: Bea sets each status with her token. Alex's list is
                // then waited on for the live change and reloaded to check that the backend
                // agrees.
                for (status in listOf(PlayerStatus.Offline, PlayerStatus.Online)) {
                    services.signInAs(bea)
                    AccountApi.setStatus(status).getOrThrow()
                    services.signInAs(alex)
                    waitFor { beaOnline() == (status == PlayerStatus.Online) }
                    FriendsRepository.loadFriends()
                    assertEquals(status == PlayerStatus.Online, beaOnline())
                }
            } finally {
                // Closing Bea's socket ends her presence on the realtime service.
                beaSocket.close()
                System.clearProperty("polyplus.gala.social.url")
                GalaAccountService.signOut()
                (GalaSocialBridge::class.java.getDeclaredField("knownFriends").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
                FriendsRepository.loadFriends()
                // The connection's refresh read Bea's conversation: waited out, then forgotten.
                GroupsRepository.loadGroups()
                GroupsRepository.groupsPaging.removeIf { it.name == beaId }
            }
        }
    }

    /** Signs [player]'s Gala account in, as the launcher leaves it in the game folder, with the Gala social service the backend's. */
    private fun galaSignIn(services: SignedInBackend, player: User) {
        // addAccount links the account to the player's profile id; signIn returns the token the
        // file carries.
        val token = services.backend.galaAccounts.run { signIn(addAccount(player.getName(), player = player.getProfileId())) }
        // The id is "gala_" followed by the player's name, and the file takes the flat form
        // GalaAccountService.load reads.
        Files.writeString(dir.resolve("gala_account.json"), """{"id":"gala_${player.getName()}","username":"${player.getName()}","token":"$token"}""")
        GalaAccountService.load()
        System.setProperty("polyplus.gala.social.url", services.backend.url)
    }

    @Test
    fun `the Gala account is read from the launcher's wrapped file past a signed-out one, and signing out stores the placeholder`() {
        // The root file holds a signed-out placeholder, so load must go on to
        // config/gala/account.json.
        Files.writeString(dir.resolve("gala_account.json"), """{"signed_in": false, "username": ""}""")
        Files.createDirectories(dir.resolve("config/gala"))
        // The wrapped form nests gala_username and balance under "account".
        Files.writeString(dir.resolve("config/gala/account.json"), """{"account": {"gala_username": "Rin", "balance": 5}}""")
        GalaAccountService.load()
        val account = GalaAccountService.account!!
        // The id is "gala_" plus the username in lower case: Rin gives gala_rin.
        assertEquals(listOf("gala_rin", "Rin", "5"), listOf(account.id, account.username, account.balance.toString()))
        assertTrue(GalaAccountService.isSignedIn)
        // The balance read from the file also becomes the NexGems balance.
        assertEquals(5, NexGemsService.balance)

        GalaAccountService.signOut()
        assertEquals(null, GalaAccountService.account)
        for (file in listOf("gala_account.json", "config/gala/account.json")) {
            // Both files receive the compact placeholder, with no spaces, unlike the form written
            // above.
            assertEquals("""{"signed_in":false,"username":""}""", Files.readString(dir.resolve(file)))
        }
    }
}
