/*
 * Chooses what replaces the vanilla pause screen and carries state across screen changes. replace
 * is the entry hook: a null screen clears the pause hold and may return to a pending wardrobe
 * origin, while a PauseScreen is wrapped in OneClientPauseScreen under the configured style. The
 * wrap is skipped when the screen was marked by openClassic, hides its menu, or a replay is
 * running. openWardrobe records the pause screen and player so that closing the cosmetics screen
 * can come back to the pause menu. holdPause and holdsPause report whether the world stays paused
 * while a OneConfig screen is open.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.PolyPlusOneConfigIntegration
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.replay.ReplayProviders
import kotlin.jvm.JvmStatic

object PauseRouter {

    /**
     * Gives the style last set by replace or restyled, falling back to the configured style before
     * any has been shown.
     */
    fun shownStyle(): PauseScreenStyle = shown ?: PolyPlusPauseConfig.pauseScreenStyle

    internal fun restyled(style: PauseScreenStyle) {
        shown = style
    }

    internal fun holdPause() {
        holding = PausePlatform.pausesWorld()
    }

    @JvmStatic
    fun holdsPause(): Boolean = holding && OneConfigUI.isOneConfigScreen(ClientPlatform.currentScreen())

    fun openCustomize(from: Screen) {
        val pause = from as? PauseScreen ?: return
        ClientPlatform.setScreen(OneClientPauseScreen(pause, PauseScreenStyle.STEP_BACK_FLAT, true, true))
    }

    internal fun openClassic(screen: Screen) {
        classic = screen
        ClientPlatform.setScreen(screen)
    }

    fun openWardrobe(from: Screen, asShown: Boolean = false) {
        wardrobeReturn = from as? PauseScreen
        wardrobePlayer = PausePlatform.player()
        wardrobeAsShown = asShown
        PolyPlusOneConfigIntegration.openCosmetics()
    }

    // Returns to the pause menu the wardrobe was opened from, if the same player is still in game.
    private fun takeWardrobeReturn(): Screen? {
        // Every pending field is cleared before the checks, so a wardrobe origin is used at most
        // once even when the return is refused.
        val vanilla = wardrobeReturn ?: return null
        val player = wardrobePlayer
        val asShown = wardrobeAsShown
        wardrobeReturn = null
        wardrobePlayer = null
        wardrobeAsShown = false
        if (!OneConfigUI.isOneConfigScreen(ClientPlatform.currentScreen())) return null
        if (player == null || PausePlatform.player() !== player) return null
        // Marking the vanilla screen as classic makes the replace call below hand it back
        // unwrapped, as it was shown before.
        if (asShown) classic = vanilla
        val next = replace(vanilla)
        // Anything other than a staging pause screen detaches PauseStage from the screen.
        if (next !is OneClientPauseScreen || !next.stages) PauseStage.onScreen(null)
        return next
    }

    /**
     * True only when the screen is closing to no screen while a OneClientPauseScreen is showing.
     */
    @JvmStatic
    fun leaving(next: Screen?): Boolean = next == null && ClientPlatform.currentScreen() is OneClientPauseScreen

    private var classic: Screen? = null

    private var wardrobeReturn: PauseScreen? = null

    private var wardrobePlayer: Any? = null

    private var wardrobeAsShown = false

    private var holding = false

    private var shown: PauseScreenStyle? = null

    @JvmStatic
    fun replace(screen: Screen?): Screen? {
        if (screen == null) {
            holding = false
            return takeWardrobeReturn()
        }
        if (screen !is PauseScreen) return screen
        holding = false
        wardrobeReturn = null
        wardrobePlayer = null
        // A screen opened through openClassic passes through unwrapped once, and the mark is then
        // cleared.
        if (screen === classic) {
            classic = null
            return screen
        }
        if (!screen.showsMenu() || ReplayProviders.inReplay) return screen
        // While the window is unfocused the focus-loss style is used; a null from it falls back to
        // the main pause style.
        val style = (if (ClientPlatform.windowFocused()) null else PolyPlusPauseConfig.focusLossPauseStyle.style)
            ?: PolyPlusPauseConfig.pauseScreenStyle
        shown = style
        return if (style == PauseScreenStyle.VANILLA) screen else OneClientPauseScreen(screen, style)
    }

    private fun PauseScreen.showsMenu(): Boolean = showsPauseMenu()
}
