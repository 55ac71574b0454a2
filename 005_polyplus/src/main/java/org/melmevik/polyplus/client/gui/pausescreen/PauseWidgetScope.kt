/*
 * Adapts the pause menu to the WidgetScope contract that widgets use, routing each request back to
 * the owning OneClientPauseScreen to replace the current screen, close the menu or expand its
 * customize panel.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.unit.Dp
import net.minecraft.class_437
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.polyplus.client.gui.widgets.WidgetScope
import org.melmevik.polyplus.client.gui.widgets.WidgetSurface
import org.melmevik.polyplus.client.utils.ClientPlatform

/** The pause-menu [WidgetScope]: opening a screen builds it on top of the pause menu, "close host" closes the pause menu, and "configure" opens the customize panel. */
private class PauseWidgetScope(
    private val screen: OneClientPauseScreen,
    override val width: Dp,
) : WidgetScope {
    override val surface = WidgetSurface.PAUSE
    /**
     * A getter rather than a stored value, so each read reflects the current Motion.reduced
     * setting.
     */
    override val reducedMotion get() = Motion.reduced

    override fun openScreen(factory: (class_437) -> class_437) {
        // A failing factory is logged and the pause menu stays open.
        val next = try {
            // Catching Throwable, not just Exception, means errors thrown by the factory also stop
            // here instead of propagating out of openScreen.
            factory(screen)
        } catch (t: Throwable) {
            LOGGER.error("A pause widget failed to build the screen it asked to open", t)
            return
        }
        ClientPlatform.setScreen(next)
    }

    override fun closeHost() { screen.closeIfCurrent() }
    /** Expands the pause menu's customize panel unless it is already open. */
    override fun openCustomize() {
        if (!screen.customizeOpen) screen.toggleCustomize()
    }
}
