package org.melmevik.polyplus.mixin.compat

import androidx.compose.runtime.Composable
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.world.clock.WorldClock
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.fullbright.legacy.LegacyLight
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.mixin.compat.blur.MixinBlurRenderer
import org.melmevik.polyplus.mixin.handler
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/** While the lobby's scene stands in, PolyTime and FullBright leave its clock and light alone, and Blur keeps PolyPlus's screens sharp; in a world they decide. */
class LobbyTimeLightCompatTest {
    @Test
    fun `PolyTime, FullBright and Blur hold off in the lobby and decide in a world`() {
        val minecraft = client()
        // A world whose day clock the server hasn't set: it runs with the game time.
        val level = ClientLevel().apply { setTimeFromServer(6000L) }
        fun clock() = level.clockManager().getTotalTicks(WorldClock.OVERWORLD)
        fun blur() = CallbackInfoReturnable<Boolean>("shouldBlur", true).also { MixinBlurRenderer().handler("polyplus\$keepOwnScreensSharp", it) }
        val swappedIn = LobbyScene::class.java.getDeclaredField("swappedIn").apply { isAccessible = true }
        val before = minecraft.level to minecraft.screen
        val choice = PolyPlusMainMenuConfig.mainMenu
        try {
            // A world under the game's own title screen (the vanilla menu chosen), then the lobby's frame.
            PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.VANILLA
            minecraft.level = level
            minecraft.setScreen(TitleScreen())
            assertEquals(6000L, clock())
            assertTrue(LegacyLight.shouldBrighten())
            assertFalse(blur().isCancelled)

            // The lobby swaps its scene in for its frame (LobbyScene.begin).
            swappedIn.set(LobbyScene, true)
            // The lobby's clocks answer as they stand (PolyTime's change skipped), one with no time as none.
            assertEquals(0L, clock())
            assertFalse(LegacyLight.shouldBrighten())
            minecraft.setScreen(object : OneConfigComposeScreen() {
                @Composable
                override fun Content() {}
            })
            assertTrue(blur().isCancelled)
            assertEquals(false, blur().returnValue)
        } finally {
            swappedIn.set(LobbyScene, false)
            PolyPlusMainMenuConfig.mainMenu = choice
            minecraft.level = before.first
            minecraft.setScreen(before.second)
        }
    }
}
