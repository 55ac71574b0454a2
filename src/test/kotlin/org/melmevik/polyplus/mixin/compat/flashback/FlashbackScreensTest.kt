package org.melmevik.polyplus.mixin.compat.flashback

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import com.moulberry.flashback.Flashback
import com.moulberry.flashback.screen.select_replay.SelectReplayScreen
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.PolyPlusMainMenuScreen
import org.melmevik.polyplus.client.gui.screens.client

/** Flashback's screens (its replay browser after a recording) may open over PolyPlus's menu, readable out of a world. */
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
            // Out of a world its white title stands on the game's dark menu background, which its frame drew.
            val scene = ImageComposeScene(400, 200) { browser!!.HostContent() }
            val corner = try { scene.render().toComposeImageBitmap().toPixelMap()[0, 0] } finally { scene.close() }
            assertTrue(corner.alpha > 0.9f && corner.red < 0.3f, "background: $corner")
            browser!!.onClose()
            assertSame(menu, minecraft.screen)
        } finally {
            minecraft.setScreen(before)
        }
    }
}
