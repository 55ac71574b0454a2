/*
 * Contract for widgets the shell hosts: identity, size, surfaces, and a composable body.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.Composable

interface ShellWidget {
    val id: String
    val title: String
    val icon: String
    val size: WidgetSize
    val surfaces: Set<WidgetSurface>

    val bleed: Boolean get() = false

    /**
     * By default, a widget reports itself available on any surface.
     */
    fun isAvailable(surface: WidgetSurface): Boolean = true

    @Composable
    fun Content(scope: WidgetScope)
}
