package org.melmevik.polyplus.client.gui.lobbyshell

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ServerData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.onboarded
import org.melmevik.polyplus.client.gui.screens.connection.ConnectingScreen

/** M2: the lobby opens with the first-run tour until it has been seen, its tabs switch, and PLAY joins the picked server. */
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
}
