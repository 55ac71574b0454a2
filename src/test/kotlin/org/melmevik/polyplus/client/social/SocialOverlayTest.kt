package org.melmevik.polyplus.client.social

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.compose.host.controller.ControllerButton
import org.melmevik.compose.host.controller.Controllers
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.gui.SocialOverlayScreen

/** SO1: the socials action PolyPlusControllers registers at start (SocialOverlay.toggle) opens the in-game social window over the current screen and closes it again. */
class SocialOverlayTest {
    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun `the socials action opens the social window, which draws its panes, and a second press returns to the screen under it`() {
        SignedInBackend("Alex").use {
            val minecraft = Minecraft.getInstance()
            val socials = Controllers.register("polyplus:open_socials", "", ControllerButton.NONE, "")
            fun press() {
                Controllers.held += ControllerButton.Y
                minecraft.tick()
                Controllers.held -= ControllerButton.Y
                minecraft.tick()
            }
            socials.button = ControllerButton.Y
            try {
                val under = minecraft.screen
                press()
                val window = minecraft.screen
                assertTrue(window is SocialOverlayScreen, "opened: $window")
                assertSame(under, (window as SocialOverlayScreen).previous)
                val scene = ImageComposeScene(854, 480) { window.HostContent() }
                try {
                    repeat(3) { scene.render(it * 100_000_000L).close() }
                } finally {
                    scene.close()
                }
                press()
                assertSame(under, minecraft.screen)
            } finally {
                socials.button = ControllerButton.NONE
                Controllers.held.clear()
            }
        }
    }
}
