/*
 * Checks that, with the pause-menu media option on, the client pauses the system media player
 * while the pause screen is open and resumes it once no screen shows. The test builds a level and
 * player, gives MediaService a playing track and opens PauseScreen. It then ticks until the
 * track's playing flag turns false, and ticks again after the screen is cleared until it turns
 * true. The finally block restores the option and clears the player, level and screen it set.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.mediasession.MediaInfo
import org.melmevik.mediasession.MediaService
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.tickUntil

/** With "Pause media" on, music playing on the computer pauses while the pause menu is open and plays again after. */
class PauseMediaHoldTest {
    @Test
    fun `the pause menu holds the system's music and lets it play on when the game comes back`() {
        val minecraft = client()
        val option = PolyPlusPauseConfig.pauseMediaInMenu
        val level = ClientLevel()
        val player = LocalPlayer().apply { snapTo(0.5, 64.0, 0.5, 0f, 0f) }
        minecraft.loadLevel(level, "test")
        level.addEntity(player)
        minecraft.player = player
        // A track that is playing when the menu opens; the test reads only its playing flag
        // afterwards.
        MediaService.player = MediaInfo("Song", "Artist", "music-app", true, 0, 180_000, 0, true, true, true)
        try {
            PolyPlusPauseConfig.pauseMediaInMenu = true
            minecraft.setScreen(PauseScreen(true))
            // tickUntil gives up after ten seconds, so a pause that never happens fails this
            // assertion instead of hanging.
            assertTrue(tickUntil { MediaService.player?.playing == false }, "still playing in the pause menu")
            minecraft.screen = null // back in the game (the stand-in's setScreen(null) shows the title screen)
            assertTrue(tickUntil { MediaService.player?.playing == true }, "not resumed after the menu closed")
        } finally {
            // The option is shared client state, so its earlier value is put back for later tests.
            PolyPlusPauseConfig.pauseMediaInMenu = option
            MediaService.player = null
            minecraft.player = null
            minecraft.loadLevel(null, "test")
            minecraft.setScreen(null)
            minecraft.tick()
        }
    }
}
