package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.Composable

/**
 * The clock block: live time with an AM/PM marker and the date.
 * Bleeds so it can grow past its block.
 */
object ClockWidget : ShellWidget {
    override val id = "polyplus:clock"
    override val title = "Clock"
    /**
     * Lazy, so the icon is built on first access.
     */
    override val icon by lazy { clockIcon() }
    override val size = WidgetSize.BLOCK
    /**
     * Offered on the lobby and pause surfaces only.
     */
    override val surfaces = setOf(WidgetSurface.LOBBY, WidgetSurface.PAUSE)
    override val bleed = true

    @Composable
    override fun Content(scope: WidgetScope) = ClockCard(scope.reducedMotion)
}
