/*
 * Sets the vanilla title screen and presses the cosmetics keybind, then checks that the resulting
 * OneConfig screen shows the "polyplus:wardrobe" page. It checks that a second press leaves that
 * same screen instance in place. It then checks that PauseRouter.openWardrobe from a pause screen
 * reaches the same page. The main-menu choice and the previous screen are global client state, so
 * both are saved first and restored in finally.
 */
package org.melmevik.polyplus.client.gui

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.TitleScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.internal.ui.compose.impls.OneConfigUIScreen
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.pausescreen.PauseRouter

class WardrobeWindowTest {
    @Test
    fun `the wardrobe key on the title screen and the pause menu's wardrobe button open OneConfig's Wardrobe page`() {
        // Reuses the running client when the mod is already initialized; otherwise it boots one
        // through KnotClient.
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val before = minecraft.screen
        val choice = PolyPlusMainMenuConfig.mainMenu
        // The game's own title screen (the vanilla menu chosen).
        PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.VANILLA
        try {
            val title = TitleScreen()
            minecraft.setScreen(title)
            PolyPlusOneConfigIntegration.openCosmeticsFromKeybind()
            val window = minecraft.screen as OneConfigUIScreen
            assertEquals("polyplus:wardrobe", window.page?.id)
            // Over an open OneConfig screen the key does nothing.
            PolyPlusOneConfigIntegration.openCosmeticsFromKeybind()
            // assertSame rather than assertEquals: the second press must not have replaced the
            // screen with a new one.
            assertSame(window, minecraft.screen)

            minecraft.setScreen(PauseScreen(true))
            // The pause screen just set is passed in as the screen the wardrobe is opened from.
            PauseRouter.openWardrobe(minecraft.screen!!)
            assertEquals("polyplus:wardrobe", (minecraft.screen as OneConfigUIScreen).page?.id)
        } finally {
            PolyPlusMainMenuConfig.mainMenu = choice
            minecraft.setScreen(before)
        }
    }
}
