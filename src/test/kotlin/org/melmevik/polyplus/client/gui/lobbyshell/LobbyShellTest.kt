package org.melmevik.polyplus.client.gui.lobbyshell

import java.awt.event.KeyEvent
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ServerData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.onboarded
import org.melmevik.polyplus.client.gui.screens.connection.ConnectingScreen
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.network.http.GroupsApi
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.party.startEos
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.GalaSocialBridge
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.waitFor

/**
 * The lobby opens with the first-run tour until it has been seen, its tabs switch, and PLAY joins the picked server;
 * a saved world's Host opens the host flow for that world over the lobby, naming friends by name, listing the player's groups
 * the backend holds (with the Social page never opened) and showing each game mode whole.
 */
class LobbyShellTest {
    private fun openLobby(): LobbyShell {
        val screen = MainMenuReplacement.create() as PolyPlusLobbyScreen
        Minecraft.getInstance().setScreen(screen)
        return screen.lobby
    }

    @Test
    fun `the tour runs once, the tabs switch, and PLAY joins the picked server`() {
        val minecraft = KnotClient.start()
        val seen = PolyPlusLobbyConfig.tourSeen
        PolyPlusLobbyConfig.tourSeen = false
        try {
            onboarded {
                val first = openLobby()
                assertNotNull(first.tour)
                first.endTour()
                assertTrue(PolyPlusLobbyConfig.tourSeen)
                val lobby = openLobby()
                assertNull(lobby.tour)

                lobby.show(LobbyPage.Stats)
                assertEquals(LobbyPage.Stats, lobby.page)
                val server = ServerData("Picked", "127.0.0.1:1", ServerData.Type.OTHER)
                lobby.select(server)
                lobby.play()
                // The game's connect screen, routed: the connecting card.
                assertTrue(minecraft.screen is ConnectingScreen, "opened: ${minecraft.screen}")
                assertEquals(server, minecraft.currentServer)
            }
        } finally {
            PolyPlusLobbyConfig.tourSeen = seen
            PolyPlusLobbyConfig.save()
            minecraft.setScreen(null)
        }
    }

    @Test
    fun `a saved world's Host opens the host flow for that world over the lobby, where Escape closes it, friends and groups show by name, and Host hosts the world`() {
        val minecraft = KnotClient.start()
        val folder = minecraft.levelSource.getBaseDir().resolve("M2 Hosted")
        Files.createDirectories(folder)
        Files.writeString(folder.resolve("level.dat"), "")
        val seen = PolyPlusLobbyConfig.tourSeen
        PolyPlusLobbyConfig.tourSeen = true
        SignedInBackend("Alex", "Bea").use { services ->
            // Bea, a friend in the Gala social list the friends list reads.
            val social = minecraft.gameDirectory.resolve("gala_social.json").toPath()
            Files.writeString(social, """{"friends": [{"player": "${services.accounts[1].getProfileId()}"}]}""")
            // A group with Bea that only the backend holds, as one made in an earlier session.
            val crew = runBlocking { GroupsApi.createGroup("Harbor Crew", listOf(services.accounts[1].getProfileId().toString())) }.getOrThrow()
            try {
                FriendsRepository.refreshAll()
                startEos(services)
                onboarded {
                    val screen = MainMenuReplacement.create() as PolyPlusLobbyScreen
                    minecraft.setScreen(screen)
                    drawn({ screen.HostContent() }) {
                        // As the Singleplayer page's Host on that world does.
                        screen.lobby.host("M2 Hosted")
                        waitFor { shows("Which world?") }
                        key(KeyEvent.VK_ESCAPE)
                        assertTrue(screen.lobby.hostWorldId == null && !shows("Which world?"))
                        screen.lobby.host("M2 Hosted")
                        waitFor { shows("Which world?") }
                        click("Next")
                        waitFor { shows("Bea") && shows("Harbor Crew") }
                        click("Next")
                        assertTrue(showsWhole("Spectator"))
                        click("Host")
                        waitFor { P2PSessionManager.currentSessionId != null }
                        assertEquals("M2 Hosted", minecraft.singleplayerServer!!.folder)
                    }
                }
            } finally {
                PolyPlusLobbyConfig.tourSeen = seen
                Files.delete(social)
                @Suppress("UNCHECKED_CAST")
                (GalaSocialBridge::class.java.getDeclaredField("knownFriends").apply { isAccessible = true }.get(null) as MutableMap<String, *>).clear()
                // A sync only merges: Bea is dropped from the friends list, as the next tests' accounts aren't hers.
                FriendsRepository.friendsPaging.clear()
                // The player leaves the group, which the next sync takes off the conversations; Bea's chat goes with the list.
                runBlocking { GroupsApi.removeMember(crew.id, services.accounts[0].getProfileId().toString()); GroupsRepository.syncPublicRooms().join() }
                GroupsRepository.groupsPaging.clear()
                P2PSessionManager.shutdown()
                System.clearProperty("polyplus.eos.relay")
                minecraft.setScreen(null)
                minecraft.loadLevel(null, "test")
                folder.toFile().deleteRecursively()
            }
        }
    }
}
