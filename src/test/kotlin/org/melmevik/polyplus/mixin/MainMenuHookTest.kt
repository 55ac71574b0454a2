/*
 * Sets the lobby as the main menu and asks the started client to open a TitleScreen; the screen
 * actually shown must be a PolyPlusLobbyScreen.
 */
package org.melmevik.polyplus.mixin

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.gui.screens.TitleScreen
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen

/** Gui.setScreen, wrapped by MixinGui, opens the lobby in place of the title screen. */
class MainMenuHookTest {
    @Test
    fun `the title screen opens as the lobby when the lobby is the main menu`() {
        val minecraft = KnotClient.start()
        PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.LOBBY
        minecraft.setScreen(TitleScreen())
        // On failure, the message names the screen that did open.
        assertTrue(minecraft.screen is PolyPlusLobbyScreen, "opened: ${minecraft.screen}")
    }
}
