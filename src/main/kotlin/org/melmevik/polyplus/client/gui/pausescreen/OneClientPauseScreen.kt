package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

import java.nio.file.Path

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.input.MouseButtonEvent

import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.EscapeStack
import org.melmevik.oneconfig.api.ui.v1.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.PolyPlusOneConfigIntegration
import org.melmevik.polyplus.client.gui.lobbysocial.PartyDialogs
import org.melmevik.polyplus.client.gui.screens.packs.PackDrops
import org.melmevik.polyplus.client.gui.screens.worldoptions.WorldOptions
import org.melmevik.polyplus.client.gui.screens.worldoptions.WorldOptionsPlatform
import org.melmevik.polyplus.client.social.SocialOverlay
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * the pause screen. it mounts `PauseRoot` and owns the open state of its layers, the staging
 * decision, capture sync, input routing and the menu callbacks.
 */
class OneClientPauseScreen(
    /** the vanilla screen this wraps; its entries are captured live. */
    val vanilla: PauseScreen,
    /** the pause style, fixed for this instance; restyling opens a new screen. */
    private val style: PauseScreenStyle,
    /** open with the customize panel already open. */
    customizing: Boolean = false,
    /** opened from the vanilla pause screen; closing customize returns there when the style is vanilla. */
    internal val fromVanilla: Boolean = false,
) : OneConfigComposeScreen(parent = null, renderMode = OneConfigComposeScreen.RenderMode.Continuous) {
    internal val capture: PauseCapture = PauseCapture(vanilla)

    /** whether the style is one of the step-back looks. */
    internal val stepBack = style == PauseScreenStyle.STEP_BACK || style == PauseScreenStyle.STEP_BACK_FLAT

    /** whether the style is CLASSIC. */
    internal val classic = style == PauseScreenStyle.CLASSIC

    internal var staged by mutableStateOf(false)
        private set

    internal var moreOpen by mutableStateOf(false)

    internal var moreLinked by mutableStateOf(false)

    internal var customizeOpen by mutableStateOf(customizing)

    /** whether the in-pause game settings panel is open. */
    internal var settingsOpen by mutableStateOf(false)
        private set

    /** whether the player preview renders; the flat style follows its config toggle. */
    internal var playerPreview by mutableStateOf(
        style != PauseScreenStyle.STEP_BACK_FLAT || PolyPlusPauseConfig.flatPausePlayerPreview,
    )

    private var decided = false

    /** the resume button's bounds, zero until laid out. */
    internal var resumeBounds: Rect = Rect.Zero
    private var resumeArmed = false

    private var resumed = false
    /**
     * only plain STEP_BACK stages. with reduced motion it stages only if the camera pan option is
     * on.
     */
    internal val stages: Boolean get() = style == PauseScreenStyle.STEP_BACK &&
        (!Motion.reduced || PolyPlusPauseConfig.spotlightCameraPan)

    private fun overResume(): Boolean = pointerPosition() in resumeBounds

    private fun armResume() {
        // arming needs the press to land on the resume bounds with no layer open; a press anywhere
        // else disarms.
        resumeArmed = !moreOpen && !customizeOpen && !settingsOpen && overResume()
    }

    private fun resumeOnRelease() {
        val armed = resumeArmed
        resumeArmed = false
        // resume needs both the press and the release over the resume bounds with no layer open.
        // the flag is cleared first, so a press that was not followed by a valid release never
        // carries into a later one.
        if (armed && !moreOpen && !customizeOpen && !settingsOpen && overResume()) resume()
    }

    override fun init() {
        super.init()
        resumed = false
        capture.sync(width, height)
        // init runs again on every resize, so the flag keeps staging from being entered twice.
        if (!decided) {
            decided = true
            // staging is decided once, on the first init.
            staged = stages && PauseStage.enter()
        }
    }

    override val blurBackground: Boolean
        get() = (stepBack || classic) && !staged && super.blurBackground

    override val dimBackground: Boolean
        get() = false

    /** re-syncs the captured menu to the current size. */
    internal fun resyncMenu() { capture.sync(width, height) }

    /** follows resizes and refreshes the capture every frame. */
    private fun keepUp() {
        // a full sync only happens on a size change; the refresh still runs every frame.
        if (capture.width != width || capture.height != height) capture.sync(width, height)
        capture.refresh()
    }

    override fun extractBackground(
        ctx: GuiGraphicsExtractor,
        mouseX: Int,
        mouseY: Int,
        tickDelta: Float,
    ) {
        // the capture is brought up to date before the base background draws.
        keepUp()
        super.extractBackground(ctx, mouseX, mouseY, tickDelta)
    }

    /** dropped packs are imported; anything else goes to the default handling. */
    override fun onFilesDrop(files: List<Path>) {
        if (!PackDrops.drop(files)) super.onFilesDrop(files)
    }

    override fun tick() {
        super.tick()
        capture.tick()
    }

    override fun isPauseScreen(): Boolean = vanilla.isPauseScreen

    override fun onClose() = closeIfCurrent()

    override fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean {
        if (event.button == 1) armResume()
        return super.mouseClicked(event, doubleClick)
    }

    override fun mouseReleased(event: MouseButtonEvent): Boolean {
        // the base handling runs first and its result is returned unchanged; resuming does not
        // mark the release as handled.
        val handled = super.mouseReleased(event)
        if (event.button == 1) resumeOnRelease()
        return handled
    }

    /**
     * escape closes the topmost layer: [EscapeStack] menus first, then the more tray, then the
     * game settings panel.
     */
    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        // each check returns on success, so one press closes only one layer. the customize panel
        // is never closed here.
        if (key == GLFW.GLFW_KEY_ESCAPE && EscapeStack.closeTop()) return true
        if (key == GLFW.GLFW_KEY_ESCAPE && moreOpen) {
            moreOpen = false
            return true
        }
        if (key == GLFW.GLFW_KEY_ESCAPE && settingsOpen) {
            closeGameSettings()
            return true
        }
        return false
    }

    /** opens the game settings panel, closing the other layers. */
    internal fun openGameSettings() {
        moreOpen = false
        customizeOpen = false
        settingsOpen = true
    }

    internal fun closeGameSettings() {
        settingsOpen = false
    }

    /** presses the captured resume entry, or closes; only once per init. */
    internal fun resume() {
        // init resets this, so a second request before the screen changes does nothing.
        if (resumed) return
        resumed = true
        val entry = capture.entry(PauseSlot.RESUME)
        if (entry != null) entry.press()
        else closeIfCurrent()
    }

    /** closes without touching an already-swapped screen. */
    internal fun closeIfCurrent() {
        // identity check: if pressing the resume entry already swapped screens, the new screen
        // stays.
        if (ClientPlatform.currentScreen() === this) ClientPlatform.setScreen(null)
    }

    /** closes the more tray and opens the vanilla pause screen. */
    internal fun openClassic() {
        moreOpen = false
        PauseRouter.openClassic(vanilla)
    }

    /** toggles the customize panel, closing the other layers. */
    internal fun toggleCustomize() {
        moreOpen = false
        settingsOpen = false
        // closing goes through closeCustomize so the return-to-vanilla rule still applies.
        if (customizeOpen) closeCustomize() else customizeOpen = true
    }

    internal fun closeCustomize() {
        customizeOpen = false
        // opened from vanilla with the vanilla style chosen: go back to the vanilla screen.
        if (fromVanilla && PolyPlusPauseConfig.pauseScreenStyle == PauseScreenStyle.VANILLA)
            PauseRouter.openClassic(vanilla)
    }

    /**
     * saves the chosen style and, for a different non-vanilla style, reopens in it with the
     * customize panel open.
     */
    internal fun restyle(next: PauseScreenStyle) {
        PolyPlusPauseConfig.pauseScreenStyle = next
        PauseRouter.restyled(next)
        // a failed save is ignored; the new style still applies for this session.
        runCatching { PolyPlusPauseConfig.save() }
        // for vanilla or the current style, no new screen opens and this one stays as is.
        if (next != PauseScreenStyle.VANILLA && next != style) {
            // leaving the staged step-back: clear the stage first.
            if (staged && next != PauseScreenStyle.STEP_BACK) PauseStage.onScreen(null)
            // the new screen leaves fromVanilla at false, so closing its customize panel never
            // returns to vanilla.
            ClientPlatform.setScreen(
                OneClientPauseScreen(
                    vanilla = vanilla,
                    style = next,
                    customizing = true,
                ),
            )
        }
    }

    internal fun openSocial() = SocialOverlay.open(this)

    internal fun openHost() = SocialOverlay.openHostCurrentWorld(this)
    internal val canWorldOptions: Boolean get() = WorldOptionsPlatform.available
    internal fun openWorldOptions() = WorldOptions.open(this)

    /** holds the pause while the other screen is open. */
    internal fun openWardrobe() {
        // the pause is held before the other screen replaces this one.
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
        get() = online && PauseWorldAccess.singleplayer &&
            capture.entry(PauseSlot.WORLD)?.label != hostLabel

    private val hostLabel: String get() = PauseWorldAccess.hostLabel

    // the party's prompts (the voice notice, leaving this world to join the party's), as over the lobby.
    @Composable
    override fun Content() = ProvidePopupSounds(false) { PauseRoot(this); PartyDialogs() }
}
