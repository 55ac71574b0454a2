package org.melmevik.polyplus.mixin.compat.flashback

import com.moulberry.flashback.Flashback
import com.moulberry.flashback.screen.select_replay.SelectReplayScreen
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.PolyPlusMainMenuScreen
import org.melmevik.polyplus.client.gui.screens.client

/** X4: Flashback's screens (its replay browser after a recording) may open over PolyPlus's menu. */
class FlashbackScreensTest {
    @Test
    fun `after a recording Flashback opens its replay browser over the PolyPlus menu`() {
        val minecraft = client()
        val before = minecraft.screen
        // Flashback starts (its client entrypoint); a recording is finished, with no world played.
        Flashback().onInitializeClient()
        Flashback.startRecordingReplay()
        Flashback.finishRecordingReplay()
        try {
            val menu = PolyPlusMainMenuScreen()
            minecraft.screen = menu
            minecraft.runTick(true)
            val browser = minecraft.screen
            assertTrue(browser is SelectReplayScreen)
            browser!!.onClose()
            assertSame(menu, minecraft.screen)
        } finally {
            minecraft.setScreen(before)
        }
    }
}
