package org.melmevik.polyplus.mixin.compat

import androidx.compose.runtime.Composable
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.world.clock.ClockNetworkState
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
import org.melmevik.polyplus.mixin.compat.polytime.MixinPolyTimeClockManager
import org.melmevik.polyplus.mixin.fieldValue
import org.melmevik.polyplus.mixin.handler
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/** C5: while the lobby's scene stands in, PolyTime and FullBright leave its clock and light alone, and Blur keeps PolyPlus's screens sharp; in a world they decide. */
class LobbyTimeLightCompatTest {
    @Test
    fun `PolyTime, FullBright and Blur hold off in the lobby and decide in a world`() {
        val minecraft = client()
        val level = ClientLevel()
        level.clockManager().handleUpdates(0L, mapOf(WorldClock.OVERWORLD to ClockNetworkState(6000L, 0f, 0f)))
        val polyTime = MixinPolyTimeClockManager()
        MixinPolyTimeClockManager::class.java.getDeclaredField("clocks").apply { isAccessible = true }
            .set(polyTime, level.clockManager().fieldValue("clocks"))
        fun clock() = CallbackInfoReturnable<Long>("getTotalTicks", true).also { polyTime.handler("polyplus\$lobbyClock", WorldClock.OVERWORLD, it) }
        fun blur() = CallbackInfoReturnable<Boolean>("shouldBlur", true).also { MixinBlurRenderer().handler("polyplus\$keepOwnScreensSharp", it) }
        val swappedIn = LobbyScene::class.java.getDeclaredField("swappedIn").apply { isAccessible = true }
        val before = minecraft.level to minecraft.screen
        val choice = PolyPlusMainMenuConfig.mainMenu
        try {
            // A world under the game's own title screen (the vanilla menu chosen), then the lobby's frame.
            PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.VANILLA
            minecraft.level = level
            minecraft.setScreen(TitleScreen())
            assertFalse(clock().isCancelled)
            assertTrue(LegacyLight.shouldBrighten())
            assertFalse(blur().isCancelled)

            // The lobby swaps its scene in for its frame (LobbyScene.begin).
            swappedIn.set(LobbyScene, true)
            assertEquals(6000L, clock().returnValue)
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
