package org.melmevik.polyplus.api.pause

import androidx.compose.runtime.Composable
import org.jetbrains.annotations.ApiStatus

/**
 * One widget featured on the pause menu.
 *
 * Each widget gets its own card. Implement [Card].
 */
@ApiStatus.Experimental
interface PauseWidget {
    /** Stable id of this widget. */
    val id: String

    /** Title of this widget. */
    val title: String

    /** Icon glyph, for example `"mdi:checkroom"`. */
    val icon: String

    /** Hide when false. */
    val isAvailable: Boolean get() = true

    /** Short status widget. */
    @Deprecated(message = "The pause menu no longer shows a widget bar. Implement Card instead.")
    @Composable
    fun Bar(context: PauseWidgetContext)

    /**
     * Card shown in the pause-menu column. Defaults to [Bar].
     */
    @Composable
    fun Card(context: PauseWidgetContext) = Bar(context)

    /**
     * Whether [Panel] renders.
     */
    val supportsPanel: Boolean get() = false

    /** Richer panel. Defaults to [Card]. */
    @Deprecated(message = "Pause widgets now live in one column. Panel still renders as a large card there.")
    @Composable
    fun Panel(context: PauseWidgetContext) = Card(context)
}
