package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import net.minecraft.class_437
import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.internal.ThemeConfig
import org.melmevik.polyplus.client.gui.gamesocial.SocialWindow
import org.melmevik.polyplus.client.gui.gamesocial.SocialWindowState
import org.melmevik.polyplus.client.social.SocialOverlay
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Host screen for the social window. */
class SocialOverlayScreen(private val previousScreen: class_437?) : OverlayScreen(previousScreen) {

    /**
     * Auto-host is read once, when this screen is constructed.
     */
    private val window = SocialWindowState(screen = this, autoHost = SocialOverlay.consumeAutoHostCurrentWorld())

    /**
     * Blur fade start; e.g. 125 ms after opening, blurAlpha returns 0.5.
     */
    private val openedAt = System.currentTimeMillis()

    init {
        if (SocialOverlay.consumeOpenVoice()) window.showVoice()
    }

    // Follows the previous screen; false when there is none.
    override fun method_25421(): Boolean = previousScreen?.method_25421() ?: false

    /**
     * Escape and Enter go to the window first; the base handler runs only when the window returns
     * false.
     */
    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean = when (key) {
        GLFW.GLFW_KEY_ESCAPE -> window.escape()
        GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> window.enter()
        else -> false
    } || super.handleKeyPressed(key, modifiers)

    /** Blurs only in a world with background blur on and reduce-transparency off; fades in
     *  unless animations are off. */
    override fun blurAlpha(): Float = when {
        // Any of these turns blur fully off, even when animations are disabled.
        !ClientPlatform.inWorld() || !ThemeConfig.enableBackgroundBlur || ThemeConfig.reduceTransparency -> 0f
        !ThemeConfig.animations -> 1f
        else -> ((System.currentTimeMillis() - openedAt) / BLUR_OPEN_MILLIS.toFloat()).coerceIn(0f, 1f)
    }

    @Composable
    override fun content(onClose: () -> Unit) {
        SocialWindow(window, onClose)
    }

    companion object {
        // Duration of the blur fade-in.
        private const val BLUR_OPEN_MILLIS = 250L
    }
}
