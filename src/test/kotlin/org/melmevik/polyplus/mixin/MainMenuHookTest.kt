package org.melmevik.polyplus.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.gui.screens.TitleScreen
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.mixin.client.MixinGui

/** M1: Gui.setScreen, wrapped by MixinGui, opens the lobby in place of the title screen. */
class MainMenuHookTest {
    @Test
    fun `the title screen opens as the lobby when the lobby is the main menu`() {
        KnotClient.start()
        PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.LOBBY
        val opened = mutableListOf<Any?>()
        val original = Operation<Void> { args -> opened += args[0]; null }
        MixinGui().handler("polyplus\$replaceScreen", TitleScreen(), original)
        assertTrue(opened.single() is PolyPlusLobbyScreen, "opened: $opened")
    }
}
