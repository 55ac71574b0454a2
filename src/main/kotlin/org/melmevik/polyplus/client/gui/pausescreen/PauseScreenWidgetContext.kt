/*
 * Connects pause widgets to the active pause screen. Widgets read that screen and the
 * reduced-motion flag, open a new screen built from the pause screen, or close the pause screen.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import java.util.function.Function
import net.minecraft.class_437
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.api.pause.PauseWidgetContext
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The concrete [PauseWidgetContext] for the active pause screen.
 * [closePauseScreen] only closes the screen while it is still current.
 */
internal class PauseScreenWidgetContext(val screen: OneClientPauseScreen) : PauseWidgetContext {
    override val pauseScreen: class_437
        get() = screen

    override val reducedMotion: Boolean
        get() = Motion.reduced

    override fun openScreen(factory: Function<class_437, class_437>) {
        // If the factory throws, the error is logged and the method returns before setScreen, so
        // the pause screen stays shown.
        val next = runCatching { factory.apply(screen) }
            .getOrElse {
                LOGGER.error("A pause widget failed to build the screen it asked to open", it)
                return
            }
        ClientPlatform.setScreen(next)
    }

    override fun closePauseScreen() {
        screen.closeIfCurrent()
    }
}
