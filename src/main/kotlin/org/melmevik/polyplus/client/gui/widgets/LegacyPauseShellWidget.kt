package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.minecraft.unmapped.C_85740840
import org.melmevik.polyplus.api.pause.PauseWidget
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Adapts a legacy [PauseWidget] to the [ShellWidget] model so pause
 * widgets keep showing on the pause surface.
 */
class LegacyPauseShellWidget(
    val delegate: PauseWidget,
    override val id: String,
    override val title: String,
    override val icon: String,
) : ShellWidget {
    /** Whether the delegate supports a panel body, sampled once; a throwing delegate counts as no. */
    private val panel = runCatching { delegate.supportsPanel }.getOrDefault(false)

    /**
     * Fixed at construction from the single panel sample: CARD with a panel body, ROW without.
     */
    override val size = if (panel) WidgetSize.CARD else WidgetSize.ROW
    override val surfaces = setOf(WidgetSurface.PAUSE)

    /** Only on the pause surface, and only while the delegate reports itself available; a throwing delegate counts as unavailable. */
    override fun isAvailable(surface: WidgetSurface): Boolean =
        surface == WidgetSurface.PAUSE && runCatching { delegate.isAvailable }.getOrDefault(false)

    @Composable
    override fun Content(scope: WidgetScope) {
        // With no current screen, nothing is drawn.
        val screen: C_85740840 = ClientPlatform.currentScreen() ?: return
        // The context is rebuilt only when the scope or the screen changes.
        val context = remember(scope, screen) { ShellPauseContext(scope, screen) }
        // Uses the sampled flag, so a delegate that later changes supportsPanel still gets the
        // same call.
        if (panel) delegate.Panel(context) else delegate.Card(context)
    }
}
