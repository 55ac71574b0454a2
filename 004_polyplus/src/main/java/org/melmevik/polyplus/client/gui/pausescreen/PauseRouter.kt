package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.unmapped.C_55401126
import net.minecraft.unmapped.C_85740840
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.PolyPlusOneConfigIntegration
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.replay.ReplayProviders

/**
 * Owns PolyPlus's pause-screen behavior.
 */
object PauseRouter {
    /** A vanilla pause screen opened on purpose, which [replace] lets through once unchanged. */
    private var classic: C_85740840? = null

    /** Where the wardrobe returns when it closes. */
    private var wardrobeReturn: C_55401126? = null
    /**
     * Compared by identity on return, so the wardrobe reopens the pause only for the same player.
     */
    private var wardrobePlayer: Any? = null
    private var wardrobeAsShown = false

    /** A keybind pause is armed but the replace that carries it has not landed yet. */
    private var holding = false


    /** The style this pause is using; it differs from the config's own style when focus loss picks another. */
    private var shown: PauseScreenStyle? = null

    /** The style this pause is using. */
    fun shownStyle(): PauseScreenStyle = shown ?: PolyPlusPauseConfig.pauseScreenStyle

    /** Records that we just built a replacement pause screen of [style]. */
    internal fun restyled(style: PauseScreenStyle) { shown = style }

    /** Arms a keybind pause when the game world is paused by it. */
    internal fun holdPause() {
        holding = PausePlatform.pausesWorld()
    }

    /** Whether the pause [holdPause] armed is still held while a OneConfig screen is open. */
    @JvmStatic
    fun holdsPause(): Boolean = holding && OneConfigUI.isOneConfigScreen(ClientPlatform.currentScreen())

    /** Opens the customize editor over [from] when it is a vanilla pause screen. */
    fun openCustomize(from: C_85740840) {
        val pause = from as? C_55401126 ?: return
        ClientPlatform.setScreen(OneClientPauseScreen(pause, PauseScreenStyle.STEP_BACK_FLAT, startCustomize = true, resumeReturnsToGame = true))
    }

    /** Keeps the vanilla pause [screen] so [replace] shows it as it is. */
    internal fun openClassic(screen: C_85740840) {
        classic = screen
        ClientPlatform.setScreen(screen)
    }

    /** Opens the cosmetics wardrobe, remembering the pause screen to return to when it closes. */
    fun openWardrobe(from: C_85740840, asShown: Boolean = false) {
        wardrobeReturn = from as? C_55401126
        wardrobePlayer = PausePlatform.player()
        wardrobeAsShown = asShown
        PolyPlusOneConfigIntegration.openCosmetics()
    }

    /** The vanilla pause to show when the wardrobe closes, or null if it should close to the game. */
    private fun takeWardrobeReturn(): C_85740840? {
        val vanilla = wardrobeReturn ?: return null
        val player = wardrobePlayer
        val asShown = wardrobeAsShown
        // Cleared before the checks, so a stored return is used at most once, even when it is
        // dropped.
        wardrobeReturn = null
        wardrobePlayer = null
        wardrobeAsShown = false

        if (!OneConfigUI.isOneConfigScreen(ClientPlatform.currentScreen())) return null // another screen took over
        if (player == null || PausePlatform.player() !== player) return null // a different player
        // Marks the pause as classic so the replace below hands it back unchanged.
        if (asShown) classic = vanilla
        val next = replace(vanilla)
        // Stage state is reset whenever the result is not a staging PolyPlus screen.
        if (next !is OneClientPauseScreen || !next.stages) PauseStage.onScreen(null)
        return next
    }

    /**
     * True when [next] would close the pause screen into the game.
     */
    @JvmStatic fun leaving(next: C_85740840?): Boolean = next == null && ClientPlatform.currentScreen() is OneClientPauseScreen

    /** Returns the screen to show in place of [screen], which may be a PolyPlus pause screen built from it. */
    @JvmStatic
    fun replace(screen: C_85740840?): C_85740840? {
        // A null screen means closing; a pending wardrobe return may reopen the pause instead.
        if (screen == null) {
            holding = false
            return takeWardrobeReturn()
        }
        // Other screens pass through and leave the hold and wardrobe state alone.
        if (screen !is C_55401126) return screen
        holding = false
        // A fresh pause screen cancels any pending wardrobe return.
        wardrobeReturn = null
        wardrobePlayer = null
        // Identity check: only the exact screen given to openClassic passes, and just once.
        if (screen === classic) {
            classic = null
            return screen
        }

        // Replays keep the vanilla pause.
        if (!showsMenu(screen) || ReplayProviders.inReplay) return screen

        // An unfocused window may use its own pause style.
        val style = if (ClientPlatform.windowFocused()) null else PolyPlusPauseConfig.focusLossPauseStyle.style
        val style1 = style ?: PolyPlusPauseConfig.pauseScreenStyle
        // Recorded even for VANILLA, so shownStyle matches what is on screen.
        shown = style1
        return if (style1 == PauseScreenStyle.VANILLA) screen else OneClientPauseScreen(screen, style1)
    }

    /**
     * Whether [vanilla]'s menu is replaced; currently always.
     */
    private fun showsMenu(vanilla: C_55401126): Boolean {
        return true
    }
}
