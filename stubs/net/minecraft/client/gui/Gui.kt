// Stand-in for Minecraft's Gui (host program, not rebuilt): it opens the client's screens;
// Minecraft.setScreen hands on to its setScreen, the member MixinGui wraps, with the wrap merged in;
// MixinInitialScreens' hook is merged into its setOverlay, MixinPingHud's at the end of its HUD draw
// (the boss bars and OneConfig's HUDs drawn before it, as OneConfig's hook does); it keeps the chat, which its HUD draws first.
package net.minecraft.client.gui

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.Minecraft
import java.util.function.Function
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen
import net.minecraft.client.gui.screens.Overlay
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import org.melmevik.polyplus.mixin.client.MixinGui
import org.melmevik.polyplus.mixin.client.lobby.MixinInitialScreens
import org.melmevik.polyplus.mixin.client.ping.MixinPingHud
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

class Gui(private val minecraft: Minecraft) {
    /**
     * Opens [screen], with MixinGui's wrap merged in as Mixin weaves it: the wrap decides what opens,
     * and [open] is its original.
     */
    fun setScreen(screen: Screen?) {
        MixinHandlers.call(MixinGui(), "polyplus\$replaceScreen", screen, Operation<Void> { args -> open(args[0] as Screen?); null })
    }

    /** The game's own setScreen: with no screen, the title screen opens when no world is played. */
    private fun open(screen: Screen?) {
        minecraft.screen?.let { old ->
            old.removed()
            net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.remove(old).invoker().onRemove(old)
        }
        val next = screen ?: if (minecraft.level == null) TitleScreen() else null
        minecraft.screen = next
        next?.init(minecraft, minecraft.window.guiScaledWidth, minecraft.window.guiScaledHeight)
    }

    /** The overlay over the screen (the loading overlay while resources load), if any: the client's. */
    fun overlay(): Overlay? = minecraft.overlay

    /** Sets the overlay, with MixinInitialScreens' head hook merged in: while the startup holds the window, it stays. */
    fun setOverlay(overlay: Overlay?) {
        val head = CallbackInfo("setOverlay", true)
        MixinHandlers.call(MixinInitialScreens(), "polyplus\$keepStartupOverlay", overlay, head)
        if (!head.isCancelled) minecraft.overlay = overlay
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

    /** The chat box. */
    private val chat = net.minecraft.client.gui.components.ChatComponent()

    fun getChat(): net.minecraft.client.gui.components.ChatComponent = chat

    /** The debug screen (F3) and the boss bars of the HUD. */
    val debugOverlay = net.minecraft.client.gui.components.DebugScreenOverlay(minecraft)
    val bossOverlay = net.minecraft.client.gui.components.BossHealthOverlay()

    /** Draws the in-game HUD for one frame: the chat, the boss bars (none here), OneConfig's HUDs, then MixinPingHud's layers at its end. */
    fun render(graphics: GuiGraphicsExtractor, deltaTracker: net.minecraft.client.DeltaTracker) {
        chat.render(graphics, minecraft.font)
        bossOverlay.render(graphics)
        org.melmevik.oneconfig.api.hud.v1.HudManager.render(graphics)
        MixinHandlers.call(MixinPingHud(), "polyplus\$drawPings", graphics, deltaTracker, CallbackInfo("method_1753", false))
    }

    /** Intermediary name of [render]. */
    fun method_1753(graphics: GuiGraphicsExtractor, deltaTracker: net.minecraft.client.DeltaTracker) = render(graphics, deltaTracker)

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
