package org.melmevik.polyplus.client.gui.lobbyshell

import it.unimi.dsi.fastutil.booleans.BooleanConsumer
import net.minecraft.client.gui.screens.DirectJoinServerScreen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.keepingModsUnread
import org.melmevik.polyplus.client.gui.screens.openThroughGui
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.serveredit.ServerEditDialog

/**
 * The game's server list opens as the lobby's Multiplayer page; its Direct Connection screen
 * opens the page's direct-connect dialog, and a typed address is kept and joined.
 * The page's Add opens the server form, whose Save keeps the address under the typed name.
 */
class ServerBrowserTest {
    private val address = "play.mp1.example"

    @Test
    fun `the server list opens as the multiplayer page, where direct connect and add keep the address`(): Unit = keepingModsUnread {
        val minecraft = client()
        val choice = PolyPlusMainMenuConfig.mainMenu
        try {
            PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.LOBBY
            val lobby = openThroughGui(JoinMultiplayerScreen(TitleScreen()))
            assertTrue(lobby is PolyPlusLobbyScreen, "opened: $lobby")
            val shell = (lobby as PolyPlusLobbyScreen).lobby
            assertEquals(LobbyPage.Multiplayer, shell.page)

            val routed = openThroughGui(DirectJoinServerScreen(lobby, BooleanConsumer { }, ServerData("", "", ServerData.Type.OTHER)))
            assertSame(lobby, routed)
            assertTrue(shell.directOpen)
            assertTrue(shell.directConnect(" $address "))
            assertNotNull(ServerList().apply { load() }.get(address))

            // Add opens the server form; typing a name and the address there and saving keeps
            // the joined address under that name, in the saved list.
            shell.addServer()
            val edit = shell.editing!!
            drawn({ ServerEditDialog(edit.server, edit.index, shell::finishEdit, shell::finishDelete) { shell.editing = null } }) {
                type(0, "MP1 Hub")
                type(1, address)
                click("Save")
            }
            assertNull(shell.editing)
            val saved = ServerList().apply { load() }
            assertEquals(listOf("MP1 Hub"), (0 until saved.size()).map { saved.get(it) }.filter { it.ip == address }.map { it.name })
        } finally {
            PolyPlusMainMenuConfig.mainMenu = choice
            minecraft.currentServer = null
            ServerList().apply { load(); get(address)?.let(::remove); save() }
            minecraft.gui.setScreen(null)
        }
    }
}
