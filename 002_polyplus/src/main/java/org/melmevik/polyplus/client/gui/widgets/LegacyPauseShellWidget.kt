/*
 * Wraps a PauseWidget as a ShellWidget that is limited to the pause surface, rendering the
 * delegate's panel or card with a ShellPauseContext for the current screen.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.melmevik.polyplus.api.pause.PauseWidget
import org.melmevik.polyplus.client.utils.ClientPlatform

class LegacyPauseShellWidget(
    val delegate: PauseWidget,
    override val id: String,
    override val title: String,
    override val icon: String,
) : ShellWidget {

    /**
     * Checked once, at construction; a delegate that throws counts as having no panel, which also
     * makes the size ROW.
     */
    private val panel: Boolean = runCatching { delegate.supportsPanel }.getOrDefault(false)

    override val size: WidgetSize = if (panel) WidgetSize.CARD else WidgetSize.ROW
    override val surfaces: Set<WidgetSurface> = setOf(WidgetSurface.PAUSE)

    override fun isAvailable(surface: WidgetSurface): Boolean =
        surface == WidgetSurface.PAUSE && runCatching { delegate.isAvailable() }.getOrDefault(false)

    @Composable
    override fun Content(scope: WidgetScope) {
        // With no open screen, nothing is drawn.
        val screen = ClientPlatform.currentScreen() ?: return
        // Rebuilt only when the scope or screen changes.
        val ctxStable = remember(scope, screen) { ShellPauseContext(scope, screen) }
        if (panel) delegate.Panel(ctxStable) else delegate.Card(ctxStable)
    }
}
