package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import net.minecraft.unmapped.C_55401126
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.PolyPlusOneConfigIntegration
import org.melmevik.polyplus.client.gui.screens.worldoptions.WorldOptions
import org.melmevik.polyplus.client.gui.screens.worldoptions.WorldOptionsPlatform
import org.melmevik.polyplus.client.social.SocialOverlay
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * PolyPlus pause screen drawn over the vanilla pause menu; the selected [style]
 * picks the layout.
 *
 * The world is a live feed: [capture] is refreshed every frame, and the menu is
 * blurred only for the step-back and classic styles while the world isn't staged.
 */
internal class OneClientPauseScreen(
    val vanilla: C_55401126,
    private val style: PauseScreenStyle,
    /** Opens with the customize panel already open. */
    customizing: Boolean = false,
    /** Opened from the vanilla pause screen: closing customize returns there while the style is vanilla. */
    internal val fromVanilla: Boolean = false,
) : OneConfigComposeScreen(parent = null, renderMode = OneConfigComposeScreen.RenderMode.Continuous) {
    internal val capture = PauseCapture(vanilla)
    internal val stepBack = style == PauseScreenStyle.STEP_BACK || style == PauseScreenStyle.STEP_BACK_FLAT

    internal val classic = style == PauseScreenStyle.CLASSIC
    /**
     * A getter, so it rereads Motion and the config on every access. staged keeps the value taken
     * at first init.
     */
    internal val stages get() = style == PauseScreenStyle.STEP_BACK && (!Motion.reduced || PolyPlusPauseConfig.spotlightCameraPan)
    internal var staged by mutableStateOf(false)
        private set

    internal var moreOpen by mutableStateOf(false)
    internal var moreLinked by mutableStateOf(false)

    internal var customizeOpen by mutableStateOf(customizing)
    internal var settingsOpen by mutableStateOf(false)
        private set
    internal var playerPreview by mutableStateOf(style != PauseScreenStyle.STEP_BACK_FLAT || PolyPlusPauseConfig.flatPausePlayerPreview)

    private var decided = false

    /** Screen-space bounds of the resume button. */
    internal var resumeBounds: Rect = Rect.Zero

    /** Set when a left press started over the resume button with no panel open. */
    private var resumeArmed = false

    private fun overResume(): Boolean = resumeBounds.contains(pointerPosition())

    private fun armResume() {
        // Arms only while no panel is open. A press made with a panel open never resumes, even if
        // the panel closes before release.
        resumeArmed = !moreOpen && !customizeOpen && !settingsOpen && overResume()
    }

    /** Resumes only when both the press and the release happened over the resume button. */
    private fun resumeOnRelease() {
        // Read then clear before checking, so one press triggers at most one resume and every
        // later release needs a fresh press.
        val armed = resumeArmed
        resumeArmed = false
        if (armed && !moreOpen && !customizeOpen && !settingsOpen && overResume()) {
            resume()
        }
    }

    override fun m_41805697() {
        super.m_41805697()
        // Clears the resume guard each time this runs, so a reopened screen can resume again.
        resumed = false
        capture.sync(f_05230747, f_07021018)
        // The staging decision is made once per instance. Later runs only re-sync the capture.
        if (decided) {
            return
        }
        decided = true
        // Short-circuit: PauseStage.enter() is attempted only when this style stages.
        staged = stages && PauseStage.enter()
    }


    /** Blur only for the step-back and classic styles, and not while the world is staged. */
    override fun getBlurBackground(): Boolean = (stepBack || classic) && !staged && super.getBlurBackground()

    /** Never dim the live world. */
    override fun getDimBackground(): Boolean = false

    /** The world re-laid out under us: fit the live window to the new size. */
    internal fun resyncMenu() {
        capture.sync(f_05230747, f_07021018)
    }


    /**
     * Each frame, fit the live capture to the current window size and
     * re-capture the game.
     */
    private fun keepUp() {
        // Syncs only when the window size changed, but refreshes the capture every frame.
        if (capture.width != f_05230747 || capture.height != f_07021018) {
            capture.sync(f_05230747, f_07021018)
        }
        capture.refresh()
    }

    override fun m_93956703(mouseX: Int, mouseY: Int, tickDelta: Float) {
        // Runs before super so this frame draws a capture that matches the current size.
        keepUp()
        super.m_93956703(mouseX, mouseY, tickDelta)
    }

    override fun m_53520780() {
        super.m_53520780()
        capture.tick()
    }

    override fun m_94022149(): Boolean = true

    override fun m_23755539(x: Int, y: Int, button: Int) {
        if (button == 0) {
            armResume()
        }
        super.m_23755539(x, y, button)
    }

    override fun m_47537840(x: Int, y: Int, button: Int) {
        // Checked after super, so a panel opened while handling this release blocks the resume.
        super.m_47537840(x, y, button)
        if (button == 0) {
            resumeOnRelease()
        }
    }

    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        // Order matters: each ESC closes only the topmost layer (back stack, then the more menu,
        // then game settings). Otherwise it returns false.
        if (key == 41 && org.melmevik.compose.host.BackStack.closeTop()) { // ESC pops the back stack first
            return true
        }
        if (key == 41 && moreOpen) { // ESC backs out of the more menu, not the screen
            moreOpen = false
            return true
        }
        if (key == 41 && settingsOpen) {
            closeGameSettings()
            return true
        }
        return false
    }

    internal fun openGameSettings() {
        // Opening settings closes the other panels, so only one is open at a time.
        moreOpen = false
        customizeOpen = false
        settingsOpen = true
    }

    internal fun closeGameSettings() {
        settingsOpen = false
    }




    /** Guards against resuming twice until the screen is opened again. */
    private var resumed = false

    internal fun resume() {
        if (resumed) return
        resumed = true
        // With no resume entry or no press action, this falls back to closing the screen, but only
        // if it is still the current one.
        capture.entry(PauseSlot.RESUME)?.press?.invoke() ?: closeIfCurrent()
    }

    internal fun closeIfCurrent() {
        // Identity check, so a screen that has already replaced this one is never closed.
        if (ClientPlatform.currentScreen() === this) ClientPlatform.setScreen(null)
    }

    internal fun openClassic() {
        moreOpen = false
        PauseRouter.openClassic(vanilla)
    }

    internal fun toggleCustomize() {
        moreOpen = false
        settingsOpen = false
        // Closing goes through closeCustomize so the return to vanilla still applies.
        if (customizeOpen) closeCustomize() else customizeOpen = true
    }

    internal fun closeCustomize() {
        customizeOpen = false
        // Opened from vanilla and still on vanilla: go back to the vanilla pause screen.
        if (fromVanilla && PolyPlusPauseConfig.pauseScreenStyle == PauseScreenStyle.VANILLA) {
            PauseRouter.openClassic(vanilla)
        }
    }

    internal fun restyle(next: PauseScreenStyle) {
        PolyPlusPauseConfig.pauseScreenStyle = next
        PauseRouter.restyled(next)
        // A failed save is ignored. The new style is already set and routed, so the restyle still
        // goes ahead.
        runCatching { PolyPlusPauseConfig.save() }
        // Vanilla and the current style need no new screen.
        if (next == PauseScreenStyle.VANILLA || next == style) return

        // Rebuild the screen for the new style, still in customize mode.
        if (staged && next != PauseScreenStyle.STEP_BACK) PauseStage.onScreen(null)
        // The new screen opens in customize mode with fromVanilla false, so closing customize
        // there never returns to the vanilla screen.
        ClientPlatform.setScreen(OneClientPauseScreen(vanilla, next, customizing = true))
    }

    internal fun openSocial() = SocialOverlay.open(this)

    internal fun openHost() = SocialOverlay.openHostCurrentWorld(this)

    internal val canWorldOptions get() = WorldOptionsPlatform.available

    internal fun openWorldOptions() = WorldOptions.open(this)
    internal fun openWardrobe() {
        PauseRouter.holdPause()
        PauseRouter.openWardrobe(vanilla)
    }

    internal fun openSettings() {
        PauseRouter.holdPause()
        PolyPlusOneConfigIntegration.openSettings()
    }

    internal fun openMods() {
        PauseRouter.holdPause()
        PolyPlusOneConfigIntegration.openMods()
    }

    internal val online: Boolean get() = PrivacyConsent.allowsOnlineServices()
    internal val canHost: Boolean
        get() = online && PauseWorldAccess.singleplayer && capture.entry(PauseSlot.WORLD)?.label != hostLabel

    private val hostLabel: String get() = PauseWorldAccess.hostLabel

    @Composable
    override fun Content() {
        ProvidePopupSounds(false) {
            PauseRoot(this)
        }
    }
}
