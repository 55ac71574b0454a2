/*
 * Checks that, in a world with the lobby menu chosen, the game's multiplayer screen opened from
 * the pause screen is replaced by the servers shell. It also checks that picking a saved server
 * there records a pending PartyJoin instead of connecting. The test changes global state in order:
 * the saved server list, the menu choice, the client level and the screen. The finally block
 * restores each of these and cancels any pending join first.
 */
package org.melmevik.polyplus.client.gui.screens.servers

import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.screens.keepingModsUnread
import org.melmevik.polyplus.client.gui.screens.openThroughGui
import org.melmevik.polyplus.client.party.PartyJoin

/** In a world the game's server list opens as the servers page; a saved server picked there asks to leave the world first. */
class InGameServersTest {
    /**
     * One value serves the saved entry, the pending-join check and the cleanup lookup, so all
     * three mean the same server.
     */
    private val address = "ingame.mp1.example"

    @Test
    fun `in a world the server list is the servers page, and joining from it asks to leave the world`(): Unit = keepingModsUnread {
        val minecraft = client()
        val choice = PolyPlusMainMenuConfig.mainMenu
        // The list is loaded before adding so existing entries survive the save that follows.
        ServerList().apply { load(); add(ServerData("MP1 Realm Hub", address, ServerData.Type.OTHER), false); save() }
        try {
            PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.LOBBY
            // Setting a level puts the client in a world before the pause screen opens.
            minecraft.level = ClientLevel()
            val pause = PauseScreen(true).also(minecraft.gui::setScreen)
            val page = openThroughGui(JoinMultiplayerScreen(pause))
            assertTrue(page is ServersShellScreen, "opened: $page")
            // A double click on the server's card joins it: the page asks to leave the world first, and Cancel stays.
            drawn({ page!!.HostContent() }) {
                repeat(2) { click("MP1 Realm Hub") }
                // The join waits for confirmation, so its target is recorded but nothing connects
                // yet.
                assertEquals(address, PartyJoin.pending?.target)
                clickOnly("Cancel")
            }
            // Cancel must drop the pending join rather than go ahead with it.
            assertNull(PartyJoin.pending)
        } finally {
            PartyJoin.cancel()
            PolyPlusMainMenuConfig.mainMenu = choice
            minecraft.gui.setScreen(null)
            minecraft.level = null
            ServerList().apply { load(); get(address)?.let(::remove); save() }
        }
    }
}
