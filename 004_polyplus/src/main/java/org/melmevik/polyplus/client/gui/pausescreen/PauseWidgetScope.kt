package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.unit.Dp
import net.minecraft.unmapped.C_85740840
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.gui.widgets.WidgetScope
import org.melmevik.polyplus.client.gui.widgets.WidgetSurface
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The pause-surface widget scope. [openScreen] replaces this pause
 * screen with the screen the widget builds from it; [openCustomize]
 * opens the customize panel on this pause screen instead of replacing it.
 */
internal class PauseWidgetScope(
    private val screen: OneClientPauseScreen,
    override val width: Dp,
) : WidgetScope {
    override val surface: WidgetSurface get() = WidgetSurface.PAUSE
    override val reducedMotion: Boolean get() = Motion.reduced

    override fun openScreen(factory: (C_85740840) -> C_85740840) {
        // A factory that throws is logged and the open is dropped, so the pause screen stays up
        // instead of being replaced.
        val next = runCatching { factory(screen) }
            .onFailure { LOGGER.error("A pause widget failed to build the screen it asked to open", it) }
            .getOrNull() ?: return
        ClientPlatform.setScreen(next)
    }

    override fun closeHost() {
        // Closes the pause screen only if it is still the one on screen.
        screen.closeIfCurrent()
    }

    override fun openCustomize() {
        // Only toggles from closed, so repeated calls never close an already open panel.
        if (!screen.customizeOpen) screen.toggleCustomize()
    }
}
