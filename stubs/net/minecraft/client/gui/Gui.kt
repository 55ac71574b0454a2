// Stand-in for Minecraft's Gui (host program, not rebuilt): it opens the client's screens;
// Minecraft.setScreen hands on to its setScreen, the member MixinGui wraps.
package net.minecraft.client.gui

import net.minecraft.client.Minecraft
import java.util.function.Function
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen
import net.minecraft.client.gui.screens.Overlay
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen

class Gui(private val minecraft: Minecraft) {
    /** Opens [screen]; with no screen and no world, the title screen opens, as in the game. */
    fun setScreen(screen: Screen?) {
        minecraft.screen?.let { old ->
            old.removed()
            net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.remove(old).invoker().onRemove(old)
        }
        val next = screen ?: TitleScreen()
        minecraft.screen = next
        next.init(minecraft, minecraft.window.guiScaledWidth, minecraft.window.guiScaledHeight)
    }

    /** The overlay over the screen (the loading overlay while resources load), if any: the client's. */
    fun overlay(): Overlay? = minecraft.overlay

    fun setOverlay(overlay: Overlay?) {
        minecraft.overlay = overlay
    }

    /**
     * Queues the screens shown before the first menu: the accessibility onboarding while the options
     * ask for it; true when one was queued.
     */
    fun addInitialScreens(screens: MutableList<Function<Runnable, Screen>>): Boolean {
        if (!minecraft.options.onboardAccessibility) return false
        screens += Function { next -> AccessibilityOnboardingScreen(minecraft.options, next) }
        return true
    }

    /** Draws the in-game HUD for one frame (intermediary name; the stand-in has no HUD of its own to draw). */
    fun method_1753(graphics: GuiGraphicsExtractor, deltaTracker: net.minecraft.client.DeltaTracker) {}

    /** The in-game HUD's visibility (F1): it only flips, as in the game. */
    val hud = Hud()

    class Hud {
        var isHidden: Boolean = false
            private set

        fun toggle() {
            isHidden = !isHidden
        }
    }
}
