package org.melmevik.polyplus.client.gui.widgets

import java.util.function.Function
import net.minecraft.unmapped.C_85740840
import org.melmevik.polyplus.api.pause.PauseWidgetContext

/**
 * [PauseWidgetContext] backed by a shell [WidgetScope]: reduced motion, screen
 * opening and closing are all forwarded to the scope.
 */
internal class ShellPauseContext(
    private val scope: WidgetScope,
    override val pauseScreen: C_85740840,
) : PauseWidgetContext {
    /**
     * Read from the scope on every access rather than captured at construction.
     */
    override val reducedMotion: Boolean get() = scope.reducedMotion

    override fun openScreen(factory: Function<C_85740840, C_85740840>) {
        // Adapts the java.util.function.Function to the scope's Kotlin lambda.
        scope.openScreen { c -> factory.apply(c) }
    }

    override fun closePauseScreen() {
        scope.closeHost()
    }
}
