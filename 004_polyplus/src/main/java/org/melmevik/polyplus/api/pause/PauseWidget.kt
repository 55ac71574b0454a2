package org.melmevik.polyplus.api.pause

import androidx.compose.runtime.Composable
import org.jetbrains.annotations.ApiStatus

/**
 * A widget Poly+ shows on the vanilla pause menu.
 */
@ApiStatus.Experimental
interface PauseWidget {
    /** Unique, stable id. Convention: `yourmod:thing`. */
    val id: String

    /** Human-visible label. */
    val title: String

    /** Icon shown for this widget. */
    val icon: String

    /** Whether the widget can be shown for the current world/server/account. */
    fun isAvailable(): Boolean = true

    /**
     * The pause menu no longer renders a widget bar. Implement [Card] instead.
     */
    @Deprecated("The pause menu no longer shows a widget bar. Implement Card instead.")
    @Composable
    fun Bar(context: PauseWidgetContext)

    /** The widget's card. Defaults to [Bar]. */
    @Composable
    fun Card(context: PauseWidgetContext) = Bar(context)

    /** Whether this widget has its own [Panel]. Defaults false. */
    val supportsPanel: Boolean get() = false

    /** The widget's large card. Defaults to [Card]. */
    @Deprecated("Pause widgets now live in one column. Panel still renders as a large card there.")
    @Composable
    fun Panel(context: PauseWidgetContext) = Card(context)
}
