package org.melmevik.polyplus.client.gui.pausescreen

import kotlin.jvm.JvmStatic
import net.minecraft.class_433
import net.minecraft.class_437
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.PolyPlusOneConfigIntegration
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.replay.ReplayProviders

/**
 * Decides which screen is shown when the game opens its pause screen.
 */
object PauseRouter {
    /** The classic screen last opened on request, let through [replace] once. */
    private var classic: class_437? = null

    /** The pause screen the wardrobe was opened from. */
    private var wardrobeReturn: class_433? = null

    private var wardrobePlayer: Any? = null

    private var wardrobeAsShown = false

    /** Whether the pause is held while a OneConfig screen is open. */
    private var holding = false

    internal fun holdPause() {
        // The pause is held only when pausing actually stops the world.
        holding = PausePlatform.pausesWorld()
    }

    /**
     * Whether the pause is held while a OneConfig screen is shown.
     */
    @JvmStatic
    fun holdsPause(): Boolean = holding && OneConfigUI.isOneConfigScreen(ClientPlatform.currentScreen())

    fun openCustomize(from: class_437) {
        // Screens other than the pause screen are ignored.
        val pause = from as? class_433 ?: return
        val next = OneClientPauseScreen(pause, PauseScreenStyle.STEP_BACK_FLAT, true, true)
        ClientPlatform.setScreen(next)
    }

    /** Opens [screen] and lets it through [replace] unchanged. */
    internal fun openClassic(screen: class_437) {
        classic = screen
        ClientPlatform.setScreen(screen)
    }

    fun openWardrobe(from: class_437, asShown: Boolean = false) {
        // This is null when not opened from a pause screen, and then no return happens later.
        wardrobeReturn = from as? class_433
        wardrobePlayer = PausePlatform.player()
        wardrobeAsShown = asShown
        PolyPlusOneConfigIntegration.openCosmetics()
    }

    /**
     * Returns to the pause screen the wardrobe was opened from, if a OneConfig screen is closing and the same player is still there.
     */
    private fun takeWardrobeReturn(): class_437? {
        val from = wardrobeReturn ?: return null
        val character = wardrobePlayer
        val asShown = wardrobeAsShown
        // State is cleared before the checks, so the return is attempted at most once.
        wardrobeReturn = null
        wardrobePlayer = null
        wardrobeAsShown = false
        if (!OneConfigUI.isOneConfigScreen(ClientPlatform.currentScreen())) return null
        // The player is compared by identity, so a different player object cancels the return.
        if (character == null || PausePlatform.player() !== character) return null
        // Setting classic makes replace pass the original screen through unchanged.
        if (asShown) classic = from
        // Screens that don't stage the player clear the pause stage.
        return replace(from).also { next ->
            if (next !is OneClientPauseScreen || !next.stages) PauseStage.onScreen(null)
        }
    }

    /** Whether the pause screen is being closed back to the game. */
    @JvmStatic
    fun leaving(next: class_437?): Boolean = next == null && ClientPlatform.currentScreen() is OneClientPauseScreen

    /**
     * Swaps a vanilla pause screen for the configured pause screen style; a null screen may return to the wardrobe's pause screen.
     */
    @JvmStatic
    fun replace(screen: class_437?): class_437? {
        if (screen == null) {
            // Closing to no screen always ends the hold.
            holding = false
            return takeWardrobeReturn()
        }
        // Non-pause screens pass through without touching hold or wardrobe state.
        if (screen !is class_433) return screen
        // A new pause screen ends any hold and any pending wardrobe return.
        holding = false
        wardrobeReturn = null
        wardrobePlayer = null
        // The classic screen opened on request is shown as is.
        if (screen === classic) {
            classic = null
            return screen
        }
        // The vanilla screen is kept when it shows no menu or during a replay.
        if (!showsMenu(screen) || ReplayProviders.inReplay) return screen
        val style = PolyPlusPauseConfig.getPauseScreenStyle()
        return if (style == PauseScreenStyle.VANILLA) screen
        else OneClientPauseScreen(screen, style)
    }

    private fun showsMenu(screen: class_433): Boolean = screen.method_53558()
}
