package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import net.minecraft.class_11909
import net.minecraft.class_332
import net.minecraft.class_433
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.EscapeStack
import org.melmevik.oneconfig.internal.ThemeConfig
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen
import org.melmevik.oneconfig.internal.ui.themes.Theme
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.PolyPlusOneConfigIntegration
import org.melmevik.polyplus.client.social.SocialOverlay
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * Compose pause screen shown in place of the [vanilla] pause menu, whose
 * entries it reads through [capture].
 */
class OneClientPauseScreen(
    val vanilla: class_433,
    style: PauseScreenStyle,
    customizing: Boolean = false,
    internal val fromVanilla: Boolean = false,
) : ComposeScreen(ComposeScreen.RenderMode.CONTINUOUS) {
    internal val capture = PauseCapture(vanilla)

    private val style: PauseScreenStyle = style
    /**
     * STEP_BACK_FLAT counts as step back for blur but never stages, because stages only accepts
     * STEP_BACK.
     */
    internal val stepBack: Boolean = style == PauseScreenStyle.STEP_BACK || style == PauseScreenStyle.STEP_BACK_FLAT

    internal val stages: Boolean get() = style == PauseScreenStyle.STEP_BACK && !Motion.reduced
    internal var staged by mutableStateOf(false)
        private set
    private var decided = false
    private var openedAt = 0L

    internal var moreOpen by mutableStateOf(false)

    internal var moreLinked by mutableStateOf(false)

    internal var customizeOpen by mutableStateOf(customizing)

    /**
     * The preview is always on except in the flat style, where the config decides.
     */
    internal var playerPreview by mutableStateOf(style != PauseScreenStyle.STEP_BACK_FLAT || PolyPlusPauseConfig.flatPausePlayerPreview)

    internal var resumeBounds: Rect = Rect.Zero
    private var resumeArmed = false

    private fun overResume(): Boolean = resumeBounds.contains(pointerPosition())

    private fun armResume() {
        // Arming needs both the More menu and the Customize overlay closed.
        resumeArmed = !moreOpen && !customizeOpen && overResume()
    }

    /**
     * Resume fires only when a button-0 press and its release both land on the resume bounds with
     * no overlay open. The armed flag is cleared on every release, so a press that started
     * elsewhere never counts.
     */
    private fun resumeOnRelease() {
        val armed = resumeArmed
        resumeArmed = false
        if (armed && !moreOpen && !customizeOpen && overResume()) resume()
    }

    override fun method_25426() {
        super.method_25426()
        resumed = false
        capture.sync(field_22789, field_22790)
        // Staging and the opening time are decided once per instance. A later init, such as after
        // a resize, neither restarts the blur fade nor enters the stage twice.
        if (!decided) {
            decided = true
            // Short-circuits, so PauseStage.enter runs only when this style stages.
            staged = stages && PauseStage.enter()
            openedAt = System.currentTimeMillis()
        }
    }

    override fun blurAlpha(): Float {
        // Fades the background blur in over FLAT_BLUR_MS after opening.
        if (!stepBack || staged || !ThemeConfig.enableBackgroundBlur) return 0f
        // For example, 80 ms after opening the alpha is 0.5, and from 160 ms on it stays at 1.
        return ((System.currentTimeMillis() - openedAt) / FLAT_BLUR_MS).coerceIn(0f, 1f)
    }

    /** Retake the capture for the current size. */
    internal fun resyncMenu() = capture.sync(field_22789, field_22790)

    private fun keepUp() {
        // The capture is retaken only when the size changed, but it is refreshed every frame.
        if (capture.width != field_22789 || capture.height != field_22790) capture.sync(field_22789, field_22790)
        capture.refresh()
    }

    override fun method_25420(ctx: class_332, mouseX: Int, mouseY: Int, tickDelta: Float) {
        keepUp()
        super.method_25420(ctx, mouseX, mouseY, tickDelta)
    }

    override fun method_25393() {
        super.method_25393()
        capture.tick()
    }

    override fun method_25421(): Boolean = vanilla.method_25421()

    override fun method_25419() {
        closeIfCurrent()
    }

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        if (event.method_74245() == 0) armResume()
        return super.method_25402(event, doubleClick)
    }

    override fun method_25406(event: class_11909): Boolean {
        // The superclass handles the release before the resume check, and its result is what gets
        // returned.
        val handled = super.method_25406(event)
        if (event.method_74245() == 0) resumeOnRelease()
        return handled
    }

    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean =
        // Escape closes the topmost overlay first, then the More menu.
        when {
            key != 256 -> false
            EscapeStack.closeTop() -> true
            moreOpen -> {
                moreOpen = false
                true
            }
            else -> false
        }

    private var resumed = false

    /**
     * Presses the captured Resume entry once, or closes this screen when
     * there is none.
     */
    internal fun resume() {
        // Guards against a second press within one opening. It is reset on every init, so a screen
        // shown again can resume again.
        if (resumed) return
        resumed = true

        val entry = capture.entry(PauseSlot.RESUME)
        // With no captured Resume entry, this screen closes itself instead.
        if (entry != null) entry.press() else closeIfCurrent()
    }

    /**
     * Closes this screen only while it is still the current one, so a late
     * call never closes a screen opened in the meantime.
     */
    internal fun closeIfCurrent() {
        if (ClientPlatform.currentScreen() === this) ClientPlatform.setScreen(null)
    }

    /** Opens the vanilla pause screen this one replaced. */
    internal fun openClassic() {
        moreOpen = false
        PauseRouter.openClassic(vanilla)
    }

    /** Opens or closes the Customize overlay, closing the More menu. */
    internal fun toggleCustomize() {
        moreOpen = false
        if (customizeOpen) closeCustomize()
        else customizeOpen = true
    }

    /** Closes the Customize overlay; when opened from the vanilla screen with
     *  the style set back to VANILLA, returns to the classic screen. */
    internal fun closeCustomize() {
        customizeOpen = false
        if (fromVanilla && PolyPlusPauseConfig.pauseScreenStyle == PauseScreenStyle.VANILLA) {
            PauseRouter.openClassic(vanilla)
        }
    }

    /**
     * Stores and saves the new style; for another non-vanilla style this
     * screen is replaced by a new instance that opens already customizing.
     */
    internal fun restyle(next: PauseScreenStyle) {
        PolyPlusPauseConfig.pauseScreenStyle = next
        runCatching { PolyPlusPauseConfig.save() }
        // The config is saved even when the screen is kept, and a failed save is ignored. Choosing
        // VANILLA or the current style leaves this screen as it is.
        if (next == PauseScreenStyle.VANILLA || next == style) return
        // Leaving a staged STEP_BACK releases the stage.
        if (staged && next != PauseScreenStyle.STEP_BACK) PauseStage.onScreen(null)
        ClientPlatform.setScreen(
            OneClientPauseScreen(vanilla, next, customizing = true, fromVanilla = false),
        )
    }

    internal fun openSocial() = SocialOverlay.open(this)
    internal fun openHost() = SocialOverlay.openHostCurrentWorld(this)

    /** Holds the pause, then opens the wardrobe. */
    internal fun openWardrobe() {
        PauseRouter.holdPause()
        PauseRouter.openWardrobe(vanilla)
    }

    /** Holds the pause, then opens the settings. */
    internal fun openSettings() {
        PauseRouter.holdPause()
        PolyPlusOneConfigIntegration.openSettings()
    }

    /** Whether privacy consent allows online services. */
    internal val online: Boolean get() = PrivacyConsent.allowsOnlineServices()

    // Hosting is offered in singleplayer while the world entry doesn't already
    // carry the host label.
    internal val canHost: Boolean
        get() = online &&
            PauseWorldAccess.singleplayer &&
            capture.entry(PauseSlot.WORLD)?.label != hostLabel

    private val hostLabel: String
        get() = PauseWorldAccess.hostLabel

    @Composable
    override fun compose() {
        Theme {
            PauseRoot(this)
        }
    }

    private companion object {
        /** Duration in milliseconds of the background blur fade-in. */
        const val FLAT_BLUR_MS = 160f
    }
}
