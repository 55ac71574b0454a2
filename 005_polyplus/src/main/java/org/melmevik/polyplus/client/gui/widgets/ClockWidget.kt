/*
 * Registers the clock as a block-sized shell widget on the lobby and pause surfaces, drawing
 * ClockCard with the scope's reduced-motion flag.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.Composable

/**
 * The clock widget, shown on both the lobby and the pause surface. Its icon is resolved lazily.
 */
object ClockWidget : ShellWidget {
    override val id = "polyplus:clock"
    override val title = "Clock"
    /**
     * clockIcon runs only on the first read of icon.
     */
    override val icon: String by lazy { clockIcon() }
    override val size = WidgetSize.BLOCK
    override val surfaces = setOf(WidgetSurface.LOBBY, WidgetSurface.PAUSE)
    override val bleed = true

    @Composable
    override fun Content(scope: WidgetScope) = ClockCard(scope.reducedMotion)
}
