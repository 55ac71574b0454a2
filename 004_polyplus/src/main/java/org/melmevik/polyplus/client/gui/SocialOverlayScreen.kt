package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import net.minecraft.unmapped.C_85740840
import org.melmevik.polyplus.client.gui.gamesocial.SocialWindow
import org.melmevik.polyplus.client.gui.gamesocial.SocialWindowState
import org.melmevik.polyplus.client.social.SocialOverlay

/**
 * Overlay hosting a [SocialWindow]. [previousScreen] is the screen to return to, or `null`
 * when there is none, so [previous] must be null-checked before every use.
 */
class SocialOverlayScreen(previousScreen: C_85740840?) : OverlayScreen(previousScreen) {
    /**
     * Created at construction, consuming the pending auto-host request and open-voice request
     * from [SocialOverlay].
     */
    private val window = SocialWindowState(this, SocialOverlay.consumeAutoHostCurrentWorld()).also { window ->
        if (SocialOverlay.consumeOpenVoice()) {
            // The voice view opens only when a request was pending at construction.
            window.showVoice()
        }
    }

    /** Defers to the screen underneath; false when there is none. */
    override fun m_94022149(): Boolean = previous?.m_94022149() ?: false

    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        // Only Enter, keypad Enter and Escape go to the window first.
        val handledByWindow = when (key) {
            40, 88 -> window.enter() // Enter / keypad Enter
            41 -> window.escape() // Escape
            else -> false
        }
        // Short-circuits: super sees the key only when the window did not handle it. Escape
        // reaches the default close path only if window.escape() returns false.
        return handledByWindow || super.handleKeyPressed(key, modifiers)
    }

    @Composable
    override fun content(onClose: () -> Unit) {
        SocialWindow(window, onClose)
    }
}
