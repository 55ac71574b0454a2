/*
 * Adapts the lobby shell to the widget scope, so widgets hosted in the lobby report the lobby
 * surface and read the reduced-motion setting fresh on each access.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.unit.Dp
import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.gui.widgets.WidgetScope
import org.melmevik.polyplus.client.gui.widgets.WidgetSurface
import org.melmevik.polyplus.client.utils.ClientPlatform

internal class LobbyWidgetScope(
    private val lobby: LobbyShell,
    private val screen: Screen,
    override val width: Dp,
) : WidgetScope {
    override val surface: WidgetSurface get() = WidgetSurface.LOBBY

    override val reducedMotion: Boolean get() = Motion.getReduced()

    override fun openScreen(factory: (Screen) -> Screen) {
        // The factory receives the lobby's host screen, and whatever it builds becomes the current
        // screen.
        factory(screen)?.let(ClientPlatform::setScreen)
    }

    // Nothing to close in the lobby.
    override fun closeHost() {
    }

    override fun openCustomize() {
        // Customization from a lobby widget always lands on the Widgets page.
        lobby.openCustomize(CustomizePage.Widgets)
    }
}
