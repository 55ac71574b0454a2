package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_85740840
import org.melmevik.oneconfig.api.ui.v1.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.social.execute

/**
 * Base for Compose overlays opened on top of a previous screen. Subclasses supply [content],
 * which receives a callback that dismisses the overlay on the next client tick.
 */
abstract class OverlayScreen(previousScreen: C_85740840?) :
    OneConfigComposeScreen(
        previousScreen = previousScreen,
        renderMode = OneConfigComposeScreen.RenderMode.Continuous,
    ) {

    private var firstFrameDrawn = false

    /** Whether the background behind the overlay is dimmed; off by default. */
    open val dimBackground: Boolean get() = false

    private fun inGame(): Boolean = Minecraft.m_20213497().f_26407825 != null

    @Composable
    protected abstract fun content(onDismiss: () -> Unit)

    @Composable
    final override fun Content() {
        // Popup sounds stay audible inside overlays.
        ProvidePopupSounds(muteAll = false) {
            // Caller owns content alignment; caller-provided modifiers can still draw a modal
            // backdrop when needed.
            Box(
                modifier = wrapTabFocus(Modifier.fillMaxSize()),
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = true,
            ) {
                // Content only gets the deferred dismiss, so it never closes the screen
                // synchronously in the middle of composition.
                content(onDismiss = ::dismissLater)
            }
        }
    }

    /** Dismisses the overlay on the next client tick instead of immediately. */
    internal fun dismissLater() {
        val mc = Minecraft.m_20213497()
        // Deferring to the next tick keeps the dismiss out of the frame that is composing and
        // drawing this screen.
        mc.execute { dismiss() }
    }
}
