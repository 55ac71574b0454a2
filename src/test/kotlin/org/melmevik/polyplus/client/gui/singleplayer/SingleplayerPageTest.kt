package org.melmevik.polyplus.client.gui.singleplayer

import java.nio.file.Files
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.keepingModsUnread
import org.melmevik.polyplus.client.gui.screens.openThroughGui
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.gui.screens.world.ConfirmDialogShell
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.lwjgl.glfw.GLFW

/**
 * The game's world list opens as the lobby's Singleplayer page, which lists the worlds of the
 * saves folder. The page's delete asks in the shell's confirm dialog, and Escape there keeps the
 * world and goes back to the lobby.
 */
class SingleplayerPageTest {
    @Test
    fun `the world list opens as the lobby's singleplayer page, lists the saves and asks before deleting`(): Unit = keepingModsUnread {
        val minecraft = client()
        val choice = PolyPlusMainMenuConfig.mainMenu
        val folder = minecraft.levelSource.getBaseDir().resolve("SP1 Meadow")
        Files.createDirectories(folder)
        Files.writeString(folder.resolve("level.dat"), "")
        try {
            PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.LOBBY
            val lobby = openThroughGui(SelectWorldScreen(TitleScreen()))
            assertTrue(lobby is PolyPlusLobbyScreen, "opened: $lobby")
            assertEquals(LobbyPage.Singleplayer, (lobby as PolyPlusLobbyScreen).lobby.page)

            // The page keeps one state per host screen, the lobby showing it.
            val state = SingleplayerState.of(ClientPlatform.currentScreen())
            state.reload()
            // The load ends in the client's queued tasks; the lobby's own tick is set aside, as it asks
            // the renderer for the scene's pipelines, which the stand-in host has none of.
            minecraft.screen = null
            assertTrue(tickUntil { state.worlds.any { it.id == "SP1 Meadow" } }, "worlds: ${state.worlds.map { it.id }}")
            minecraft.screen = lobby

            // Delete opens the game's yes/no prompt, which the router serves as the shell's dialog.
            state.flows.delete(state.worlds.first { it.id == "SP1 Meadow" })
            val prompt = minecraft.screen!!
            minecraft.screen = lobby
            val dialog = openThroughGui(prompt)
            assertTrue(dialog is ConfirmDialogShell, "opened: $dialog")
            (dialog as ConfirmDialogShell).handleKeyPressed(GLFW.GLFW_KEY_ESCAPE, 0)
            assertTrue(Files.exists(folder.resolve("level.dat")))
            assertEquals(lobby, minecraft.screen)
        } finally {
            PolyPlusMainMenuConfig.mainMenu = choice
            folder.toFile().deleteRecursively()
            minecraft.gui.setScreen(null)
        }
    }
}
