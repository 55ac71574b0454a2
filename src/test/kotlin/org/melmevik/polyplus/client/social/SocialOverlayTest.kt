package org.melmevik.polyplus.client.social

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.gui.SocialOverlayScreen

/** SO1: the socials key (SocialOverlay.toggle) opens the in-game social window over the current screen and closes it again. */
class SocialOverlayTest {
    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun `the socials key opens the social window, which draws its panes, and a second press returns to the screen under it`() {
        SignedInBackend("Alex").use {
            val minecraft = Minecraft.getInstance()
            val under = minecraft.screen
            SocialOverlay.toggle()
            val window = minecraft.screen
            assertTrue(window is SocialOverlayScreen, "opened: $window")
            assertSame(under, (window as SocialOverlayScreen).previous)
            val scene = ImageComposeScene(854, 480) { window.HostContent() }
            try {
                repeat(3) { scene.render(it * 100_000_000L).close() }
            } finally {
                scene.close()
            }
            SocialOverlay.toggle()
            assertSame(under, minecraft.screen)
        }
    }
}
