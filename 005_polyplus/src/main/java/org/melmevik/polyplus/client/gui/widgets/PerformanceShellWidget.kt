/*
 * Registers a row-sized performance widget for the lobby and pause surfaces, offered only while
 * performanceShown returns true. Content branches on the scope's surface: pause gets the shared
 * PerformanceWidget with the full scope, and every other surface gets LobbyPerformance.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.gui.pausescreen.PerformanceWidget
import org.melmevik.polyplus.client.gui.pausescreen.asset
import org.melmevik.polyplus.client.gui.pausescreen.performanceShown

/**
 * The performance readout. The pause surface uses the shared [PerformanceWidget]; the lobby
 * uses its own readout. Available only while performance display is enabled.
 */
object PerformanceShellWidget : ShellWidget {
    override val id = "polyplus:performance"
    override val title = "Performance"
    override val icon: String = asset("loading-02")
    override val size = WidgetSize.ROW
    override val surfaces = setOf(WidgetSurface.LOBBY, WidgetSurface.PAUSE)
    override val bleed = true

    override fun isAvailable(surface: WidgetSurface) = performanceShown()

    @Composable
    override fun Content(scope: WidgetScope) {
        if (scope.surface == WidgetSurface.PAUSE) {
            PerformanceWidget(scope)
            // Returning here keeps the lobby readout from also being drawn on pause.
            return
        }
        LobbyPerformance()
    }
}
