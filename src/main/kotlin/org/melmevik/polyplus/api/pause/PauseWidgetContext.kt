package org.melmevik.polyplus.api.pause

import java.util.function.Function
import net.minecraft.client.gui.screens.Screen
import org.jetbrains.annotations.ApiStatus

/** Context for rendering a [PauseWidget]. */
@ApiStatus.Experimental
@ApiStatus.NonExtendable
interface PauseWidgetContext {
    /**
     * The pause screen this widget is rendered on, available while the widget composes.
     */
    val pauseScreen: Screen
    /**
     * When true, widgets should keep animation to a minimum.
     */
    val reducedMotion: Boolean

    /** Opens a child of the pause screen. */
    fun openScreen(factory: Function<Screen, Screen>)

    /** Closes the pause menu and returns to the game. */
    fun closePauseScreen()
}
