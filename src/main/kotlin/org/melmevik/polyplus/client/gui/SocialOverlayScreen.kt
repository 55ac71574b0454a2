/*
 * Hosts the social window as an overlay on top of the previous screen. One SocialWindowState is
 * built per screen and is shared by the key handler and the composed SocialWindow. Enter and
 * Escape go to that state first, and only reach the base overlay when it does not use them.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import net.minecraft.client.gui.screens.Screen
import org.lwjgl.glfw.GLFW
import org.melmevik.polyplus.client.gui.gamesocial.SocialWindow
import org.melmevik.polyplus.client.gui.gamesocial.SocialWindowState
import org.melmevik.polyplus.client.social.SocialOverlay

/** The social window shown as an [OverlayScreen] over the previous screen.
 *
 *  It opens already on Voice when [SocialOverlay.consumeOpenVoice] asks for it. */
class SocialOverlayScreen(
    previousScreen: Screen?,
) : OverlayScreen(previousScreen) {

    /**
     * This initializer runs before the init block, so the auto-host request is read before the
     * voice request.
     */
    private val window = SocialWindowState(this, SocialOverlay.consumeAutoHostCurrentWorld())

    init {
        if (SocialOverlay.consumeOpenVoice()) window.showVoice()
    }

    /**
     * The overlay pauses only when the screen underneath does; with no previous screen it never
     * pauses.
     */
    override fun isPauseScreen(): Boolean = previous?.isPauseScreen() ?: false

    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        val consumed = when (key) {
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> window.enter()
            GLFW.GLFW_KEY_ESCAPE -> window.escape()
            else -> false
        }
        return consumed || super.handleKeyPressed(key, modifiers)
    }

    @Composable
    override fun content(onClose: () -> Unit) {
        SocialWindow(window, onClose)
    }
}
