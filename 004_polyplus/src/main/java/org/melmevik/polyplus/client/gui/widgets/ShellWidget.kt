package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.Composable

/**
 * A shell-hosted dashboard widget.
 *
 * The host hands the widget a [WidgetScope] and the widget draws itself.
 */
interface ShellWidget {
    val id: String
    val title: String
    val icon: String
    val size: WidgetSize
    /** Where this widget may render. A widget lists every surface it belongs on. */
    val surfaces: Set<WidgetSurface>

    /**
     * Whether to render at all on [surface] right now.
     * Default: available everywhere it's listed.
     */
    fun isAvailable(surface: WidgetSurface): Boolean = true

    /**
     * Whether the widget opts out of the tile plate. Default: false.
     */
    val bleed: Boolean get() = false

    /**
     * Runs during composition and may recompose, so it should not hold side effects.
     */
    @Composable
    fun Content(scope: WidgetScope)
}
