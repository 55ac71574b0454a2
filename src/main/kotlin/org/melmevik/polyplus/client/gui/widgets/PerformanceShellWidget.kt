/*
 * Registers the performance widget as a ROW-sized shell widget on the lobby and pause surfaces. It
 * is available whenever performanceShown returns true, and it chooses its content from the scope's
 * surface.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.gui.pausescreen.PerformanceWidget
import org.melmevik.polyplus.client.gui.pausescreen.asset
import org.melmevik.polyplus.client.gui.pausescreen.performanceShown

internal object PerformanceShellWidget : ShellWidget {
    override val id = "polyplus:performance"
    override val title = "Performance"
    override val icon = asset("loading-02")
    override val size = WidgetSize.ROW
    override val surfaces = setOf(WidgetSurface.LOBBY, WidgetSurface.PAUSE)
    override val bleed = true

    override fun isAvailable(surface: WidgetSurface) = performanceShown()

    @Composable
    override fun Content(scope: WidgetScope) {
        // The pause surface gets PerformanceWidget with the scope. Any other surface, which here
        // can only be the lobby, gets LagometerWidget wrapped in LegacyRow.
        if (scope.surface == WidgetSurface.PAUSE) {
            PerformanceWidget(scope)
        } else {
            LegacyRow { LagometerWidget() }
        }
    }
}
