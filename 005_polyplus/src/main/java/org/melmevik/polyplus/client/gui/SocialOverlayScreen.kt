/*
 * Shows the social window as an overlay over the previous screen and runs a timed close. Escape
 * goes to the window first, and only when the window declines does requestClose record the close
 * length and start time and set the observable closing flag. That flag makes content hide the
 * window and start a coroutine that waits closeMillis before calling onClose. blurAlpha fades the
 * blur on the same clock, and onClosed resets the flag.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import net.minecraft.class_437
import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.internal.ui.guiCloseAnimationMillis
import org.melmevik.polyplus.client.gui.gamesocial.SocialWindow
import org.melmevik.polyplus.client.gui.gamesocial.SocialWindowState
import org.melmevik.polyplus.client.social.SocialOverlay

/** Overlay screen hosting the social window. */
internal class SocialOverlayScreen(previousScreen: class_437?) : OverlayScreen(previousScreen) {
    private val window = SocialWindowState(this, SocialOverlay.consumeAutoHostCurrentWorld())
    private var closing by mutableStateOf(false)
    @Volatile private var closeStartedAt: Long = 0L
    @Volatile private var closeMillis: Long = 0L

    init {
        // This runs once at construction, and when the check returns true the window opens on the
        // voice view.
        if (SocialOverlay.consumeOpenVoice()) {
            window.showVoice()
        }
    }

    override fun method_25421(): Boolean = previous?.method_25421() ?: false

    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        val handled = when (key) {
            GLFW.GLFW_KEY_ESCAPE -> {
                // Escape always counts as handled, so the superclass never sees it, and a press
                // during the close does nothing.
                if (closing) {
                    true
                } else if (!window.escape()) {
                    requestClose()
                    true
                } else {
                    true
                }
            }

            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> window.enter()
            else -> false
        }
        return handled || super.handleKeyPressed(key, modifiers)
    }

    /** Starts the close animation. */
    fun requestClose() {
        // Repeat calls during the close return here, so the start time is not reset.
        if (closing) {
            return
        }
        closeMillis = guiCloseAnimationMillis()
        closeStartedAt = System.currentTimeMillis()
        closing = true
    }

    fun onClosed() {
        closing = false
    }

    override fun blurAlpha(): Float {
        val base = super.blurAlpha()
        if (!closing) {
            return base
        }
        // A zero close length drops the blur at once and avoids dividing by zero.
        if (closeMillis <= 0L) {
            return 0f
        }
        // For example, 150 ms into a 300 ms close gives progress 0.5, which eases to about 0.97
        // and leaves about 3% of the base blur.
        val progress = ((System.currentTimeMillis() - closeStartedAt).toFloat() / closeMillis).coerceIn(0f, 1f)
        return base * (1f - EaseOutExpo.transform(progress))
    }

    @Composable
    override fun content(onClose: () -> Unit) {
        // The effect is keyed on closing, so setting the flag back to false cancels the pending
        // delay before onClose runs.
        LaunchedEffect(closing) {
            if (closing) {
                delay(closeMillis)
                onClose()
            }
        }
        SocialWindow(window, !closing, ::requestClose)
    }
}
