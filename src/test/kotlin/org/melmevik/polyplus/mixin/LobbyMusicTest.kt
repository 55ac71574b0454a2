/*
 * Checks MixinMusicManager's hold on vanilla music: a tick of the music manager goes ahead only
 * when the handler leaves its CallbackInfo uncancelled. With the lobby as the main menu and a
 * title screen opened, MATCH_SCENE cancels the tick. Switching to MINECRAFT lets ticks through,
 * once tickUntil sees one. The earlier menu choice and music are restored in finally.
 */
package org.melmevik.polyplus.mixin

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.TitleScreen
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.lobby.LobbyMusic
import org.melmevik.polyplus.mixin.client.lobby.MixinMusicManager
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** Vanilla's music stays quiet while the lobby plays its own, and plays when the lobby's music is Minecraft's. */
class LobbyMusicTest {
    /**
     * True when the handler let the tick through, that is, did not cancel it.
     */
    private fun musicTicks(): Boolean = CallbackInfo("tick", true)
        .also { MixinMusicManager().handler("polyplus\$holdForLobbyAmbience", it) }.isCancelled.not()

    @Test
    fun `the lobby holds vanilla music unless its music is Minecraft's`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val choice = PolyPlusMainMenuConfig.mainMenu
        val music = PolyPlusLobbyConfig.lobbyMusic
        try {
            PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.LOBBY
            // Opened while the lobby is the main menu, so the lobby is what is showing when the
            // music is checked.
            minecraft.setScreen(TitleScreen())
            PolyPlusLobbyConfig.lobbyMusic = LobbyMusic.MATCH_SCENE
            assertFalse(musicTicks())
            // The lobby's own layers (an earlier session's, still departing) fade out first.
            PolyPlusLobbyConfig.lobbyMusic = LobbyMusic.MINECRAFT
            // tickUntil keeps ticking until vanilla music may run, since the lobby's own layers
            // have to fade out first.
            assertTrue(tickUntil { musicTicks() })
        } finally {
            PolyPlusMainMenuConfig.mainMenu = choice
            PolyPlusLobbyConfig.lobbyMusic = music
            minecraft.setScreen(null)
        }
    }
}
