/*
 * Checks which screen PolyPlus puts in place of the game's pause screen in three ways. The first
 * case calls MixinGui's replace handler directly and records what it passes on. The second clicks
 * Open to LAN on a screen opened through the GUI inside a signed-in backend. The third ticks a
 * real integrated-server world with the window unfocused. The second and third cases save the
 * PolyPlusPauseConfig values they change, then put them back and clear the open screen in a
 * finally block.
 */
package org.melmevik.polyplus.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.ShareToLanScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.SocialOverlayScreen
import org.melmevik.polyplus.client.gui.pausescreen.FocusPauseStyle
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen
import org.melmevik.polyplus.client.gui.pausescreen.PauseRouter
import org.melmevik.polyplus.client.gui.pausescreen.PauseScreenStyle
import org.melmevik.polyplus.client.gui.screens.click
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.openThroughGui
import org.melmevik.polyplus.mixin.client.MixinGui

/** The game's pause menu opens as PolyPlus's pause screen in the chosen style; the menu-less pause stays the game's. */
class PauseReplacementTest {
    /**
     * Runs the handler with an Operation that records the screen it hands on instead of opening
     * it; single() fails unless exactly one screen was handed on.
     */
    private fun open(screen: PauseScreen): Any? {
        val opened = mutableListOf<Any?>()
        // The escaped dollar makes the name polyplus$replaceScreen, which the handler helper in
        // this package looks up by name.
        MixinGui().handler("polyplus\$replaceScreen", screen, Operation<Void> { args -> opened += args[0]; null })
        return opened.single()
    }

    @Test
    fun `the pause menu opens in the chosen style and the menu-less pause stays vanilla`() {
        KnotClient.start()
        PolyPlusPauseConfig.pauseScreenStyle = PauseScreenStyle.COMPACT
        val replaced = open(PauseScreen(true))
        // The pause screen with a menu comes back as OneClientPauseScreen, not the PauseScreen
        // passed in.
        assertTrue(replaced is OneClientPauseScreen, "opened: $replaced")
        val menuless = PauseScreen(false)
        // The menu-less pause is handed on as the very same instance, hence assertSame rather than
        // a type check.
        assertSame(menuless, open(menuless))
    }

    @Test
    fun `Open to LAN on the pause menu opens the host-world window, and the LAN screen with the swap off`() {
        // Read here and written back in finally, since this case changes both settings.
        val style = PolyPlusPauseConfig.pauseScreenStyle
        val swap = PolyPlusPauseConfig.replacePauseLanButton
        // Pinning the style keeps the case independent of what an earlier case left in the shared
        // config, such as the COMPACT set by the first case.
        PolyPlusPauseConfig.pauseScreenStyle = PauseScreenStyle.VANILLA
        // use closes the backend when the block ends, after the finally below has run.
        SignedInBackend().use {
            val minecraft = client()
            try {
                // The !! fails at once if openThroughGui opened nothing; click then presses the
                // button labelled Open to LAN.
                click(openThroughGui(PauseScreen(true))!!, "Open to LAN")
                assertTrue(minecraft.screen is SocialOverlayScreen, "opened: ${minecraft.screen}")
                PolyPlusPauseConfig.replacePauseLanButton = false
                // A fresh pause screen is opened because the first click left the social overlay
                // showing.
                click(openThroughGui(PauseScreen(true))!!, "Open to LAN")
                assertTrue(minecraft.screen is ShareToLanScreen, "opened: ${minecraft.screen}")
            } finally {
                PolyPlusPauseConfig.pauseScreenStyle = style
                PolyPlusPauseConfig.replacePauseLanButton = swap
                // Clears the open screen so the next case starts without one.
                minecraft.setScreen(null)
            }
        }
    }

    @Test
    fun `the window losing the focus in a world pauses it in the focus-loss style`() {
        val minecraft = client()
        // The pair keeps both original styles for the finally block.
        val styles = PolyPlusPauseConfig.pauseScreenStyle to PolyPlusPauseConfig.focusLossPauseStyle
        // The two styles differ, so the check below can tell that the focus-loss style, CLASSIC,
        // won over the ordinary COMPACT.
        PolyPlusPauseConfig.pauseScreenStyle = PauseScreenStyle.COMPACT
        PolyPlusPauseConfig.focusLossPauseStyle = FocusPauseStyle.CLASSIC
        minecraft.launchIntegratedServer("unfocused", "Unfocused", null)
        val server = minecraft.singleplayerServer!!
        try {
            // With no screen open, the tick itself has to open the pause.
            minecraft.setScreen(null)
            // Marks the window as unfocused, as losing focus would.
            minecraft.isWindowActive = false
            minecraft.runTick(true)
            assertTrue(minecraft.screen is OneClientPauseScreen, "showing: ${minecraft.screen}")
            // The screen type alone would be the same for either style, so shownStyle is what
            // proves CLASSIC was chosen.
            assertEquals(PauseScreenStyle.CLASSIC, PauseRouter.shownStyle())
        } finally {
            minecraft.isWindowActive = true
            PolyPlusPauseConfig.pauseScreenStyle = styles.first
            PolyPlusPauseConfig.focusLossPauseStyle = styles.second
            server.halt(true)
            // Leaves the world so the client holds no level after the case.
            minecraft.loadLevel(null, "test")
            minecraft.setScreen(null)
            // Deletes the world folder so a later run creates it again from nothing.
            minecraft.levelSource.getBaseDir().resolve("unfocused").toFile().deleteRecursively()
        }
    }
}
