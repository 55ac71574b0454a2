/*
 * Bridges PauseWidgetContext onto a WidgetScope, forwarding the motion preference, screen opening
 * and host closing to the scope.
 */
package org.melmevik.polyplus.client.gui.widgets

import java.util.function.Function
import net.minecraft.client.gui.screens.Screen
import org.melmevik.polyplus.api.pause.PauseWidgetContext

internal class ShellPauseContext(
    private val scope: WidgetScope,
    override val pauseScreen: Screen,
) : PauseWidgetContext {
    override val reducedMotion: Boolean get() = scope.reducedMotion
    /**
     * Converts the Java Function into a Kotlin lambda for the scope.
     */
    override fun openScreen(factory: Function<Screen, Screen>) = scope.openScreen { factory.apply(it) }
    override fun closePauseScreen() = scope.closeHost()
}
