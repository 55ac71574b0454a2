package org.melmevik.polyplus.client.social

import net.minecraft.client.gui.screens.Screen
import org.melmevik.polyplus.client.gui.SocialOverlayScreen
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Opens the social window ([SocialOverlayScreen]) over a screen, optionally straight on Voice or on
 * hosting the current world; the screen takes those requests once, as it is built.
 */
object SocialOverlay {
    private var openVoice = false
    private var autoHostCurrentWorld = false

    /** Whether the social window is the current screen. */
    @JvmStatic
    fun isShowing(): Boolean = ClientPlatform.currentScreen() is SocialOverlayScreen

    /** Opens the social window over [from] (the current screen unless given). */
    @JvmStatic
    @JvmOverloads
    fun open(from: Screen? = ClientPlatform.currentScreen()) {
        if (from is SocialOverlayScreen) return
        ClientPlatform.setScreen(SocialOverlayScreen(from))
    }

    /** Opens the social window on its Voice pane. */
    @JvmStatic
    fun openVoice(from: Screen?) {
        openVoice = from !is SocialOverlayScreen
        open(from)
    }

    /** Opens the social window set to host the world being played. */
    @JvmStatic
    fun openHostCurrentWorld(from: Screen?) {
        autoHostCurrentWorld = from !is SocialOverlayScreen
        open(from)
    }

    /** Closes the social window when it shows, else opens it. */
    @JvmStatic
    fun toggle() {
        val current = ClientPlatform.currentScreen()
        if (current is SocialOverlayScreen) current.onClose() else open(current)
    }

    /** Whether the window being built opens on Voice; the request is used up. */
    @JvmStatic
    fun consumeOpenVoice(): Boolean = openVoice.also { openVoice = false }

    /** Whether the window being built hosts the current world; the request is used up. */
    @JvmStatic
    fun consumeAutoHostCurrentWorld(): Boolean = autoHostCurrentWorld.also { autoHostCurrentWorld = false }
}
