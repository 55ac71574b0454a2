package org.melmevik.polyplus.client.gui.screens.connection

import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.resolver.ServerAddress
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.openThroughGui
import org.melmevik.polyplus.client.gui.screens.tickUntil

/**
 * MP4: joining a server shows the connecting card; when the connection fails, the disconnected card
 * takes over, and leaving it goes back to the screen the join started from.
 */
class ConnectionScreensTest {
    @Test
    fun `a failed join goes from the connecting card to the disconnected card, which leads back`() {
        val minecraft = client()
        val choice = PolyPlusMainMenuConfig.mainMenu
        val parent = JoinMultiplayerScreen(null)
        try {
            PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.VANILLA
            minecraft.gui.setScreen(parent)
            val data = ServerData("Nowhere", "nowhere.invalid", ServerData.Type.OTHER)
            ConnectScreen.startConnecting(parent, minecraft, ServerAddress.parseString(data.ip), data, false, null)
            val connecting = openThroughGui(minecraft.screen)
            assertTrue(connecting is ConnectingScreen, "opened: $connecting")

            // The game's connect screen, ticked under the card, fails for want of a network.
            minecraft.tick()
            val disconnected = openThroughGui(minecraft.screen)
            assertTrue(disconnected is DisconnectedShellScreen, "opened: $disconnected")

            (disconnected as DisconnectedShellScreen).leave()
            assertTrue(tickUntil { minecraft.screen === parent }, "showing: ${minecraft.screen}")
        } finally {
            PolyPlusMainMenuConfig.mainMenu = choice
            minecraft.currentServer = null
            minecraft.gui.setScreen(null)
        }
    }
}
