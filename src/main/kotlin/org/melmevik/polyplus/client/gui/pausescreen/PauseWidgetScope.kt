package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.unit.Dp
import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.gui.widgets.WidgetScope
import org.melmevik.polyplus.client.gui.widgets.WidgetSurface
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The [WidgetScope] the pause screen hands its widgets.
 *
 * Build first, set second: a throwing builder leaves the host screen in place.
 */
internal class PauseWidgetScope(
    private val screen: OneClientPauseScreen,
    override val width: Dp,
) : WidgetScope {
    override val surface get() = WidgetSurface.PAUSE

    /**
     * Read on each access, so a change to the motion setting applies without rebuilding this
     * scope.
     */
    override val reducedMotion: Boolean get() = Motion.reduced

    override fun openScreen(factory: (Screen) -> Screen) {
        val next = try {
            factory(screen)
        } catch (t: Throwable) {
            // Catching Throwable keeps a failing widget from taking down the pause screen; nothing
            // is opened.
            LOGGER.error("A pause widget failed to build the screen it asked to open", t)
            return
        }
        ClientPlatform.setScreen(next)
    }

    override fun closeHost() {
        screen.closeIfCurrent()
    }

    /**
     * Switches the host panel to the customizer — idempotent, it is only toggled
     * when not already open.
     */
    override fun openCustomize() {
        if (!screen.customizeOpen) screen.toggleCustomize()
    }
}
