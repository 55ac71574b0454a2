/*
 * Runs two handlers in turn with the main menu set to VANILLA: the options screen mixin adds a
 * single OC button, and then the title screen mixin reacts to button presses. A press with the OC
 * id is cancelled, switches the choice to LOBBY and opens PolyPlusLobbyScreen, while any other id
 * passes through. The choice, its saved file and the open screen are global, so finally restores
 * the old choice, saves it and closes the screen.
 */
package org.melmevik.polyplus.mixin

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.Button
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.VanillaMenuButton
import org.melmevik.polyplus.mixin.client.MixinOptionsScreenButton
import org.melmevik.polyplus.mixin.client.MixinTitleScreen
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** On 1.8.9, the vanilla options screen gets the OC button, and the title screen's OC button switches the main menu to the lobby. */
class LegacyMenuButtonTest {
    @Test
    fun `the options screen gains the OC button and the title screen's OC button opens the lobby`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val choice = PolyPlusMainMenuConfig.mainMenu
        try {
            // Starts from VANILLA so that the later switch to LOBBY shows the press changed it.
            PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.VANILLA
            val options = object : MixinOptionsScreenButton() {}
            options.init(minecraft, 320, 240)
            options.handler("polyplus\$addOneClientButton", CallbackInfo("m_41805697", false))
            @Suppress("UNCHECKED_CAST")
            val oc = (options.fieldValue("f_78519977") as List<Button>).single()
            assertEquals(VanillaMenuButton.LEGACY_OPTIONS_BUTTON_ID, oc.f_92999450)
            assertEquals(296, oc.getX())

            val press = CallbackInfo("m_30778170", true)
            // The pressed button carries LEGACY_BUTTON_ID, the title screen's id, not the options
            // screen's LEGACY_OPTIONS_BUTTON_ID.
            MixinTitleScreen().handler("polyplus\$openPolyPlusMenu", Button(VanillaMenuButton.LEGACY_BUTTON_ID, 296, 4, 20, 20, "OC"), press)
            assertTrue(press.isCancelled)
            assertEquals(MainMenuChoice.LOBBY, PolyPlusMainMenuConfig.mainMenu)
            assertTrue(minecraft.screen is PolyPlusLobbyScreen, "opened: ${minecraft.screen}")

            // Another button of the title screen is vanilla's.
            val other = CallbackInfo("m_30778170", true)
            MixinTitleScreen().handler("polyplus\$openPolyPlusMenu", Button(1, 0, 0, 200, 20, "Singleplayer"), other)
            // An id other than the OC one leaves the callback uncancelled, so vanilla handles the
            // press.
            assertTrue(!other.isCancelled)
        } finally {
            PolyPlusMainMenuConfig.mainMenu = choice
            PolyPlusMainMenuConfig.save()
            minecraft.setScreen(null)
        }
    }
}
