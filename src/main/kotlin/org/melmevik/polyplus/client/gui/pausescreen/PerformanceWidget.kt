/*
 * Registers the performance tools as a built-in pause-screen widget. Its Bar and Card views both
 * render from the pause state in the given context, and a property reference into the pause config
 * switches it on or off.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.api.pause.PauseWidgetContext
import org.melmevik.polyplus.client.PolyPlusPauseConfig

object PerformanceWidget : BuiltInPauseWidget {
    override val id = "polyplus:performance"
    override val title = "Performance"
    override val toggle = PolyPlusPauseConfig::pausePerformanceWidget
    override val icon = asset("loading-02")
    /**
     * A getter rather than a stored value, so each read calls performanceShown() again and
     * reflects it at that moment.
     */
    override val isAvailable: Boolean get() = performanceShown()

    @Composable
    override fun Bar(context: PauseWidgetContext) {
        // The bar form passes volume = false.
        PerformanceBarTool(context.pause, volume = false)
    }

    @Composable
    override fun Card(context: PauseWidgetContext) {
        PerformanceCardTool(context.pause)
    }
}
