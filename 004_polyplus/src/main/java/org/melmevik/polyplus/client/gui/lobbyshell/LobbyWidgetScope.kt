/*
 * adapts the lobby to the widget scope, so widgets always see the lobby surface, follow the shared
 * reduced-motion setting, and build new screens from the lobby's screen.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.unit.Dp
import net.minecraft.unmapped.C_85740840
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.gui.widgets.WidgetScope
import org.melmevik.polyplus.client.gui.widgets.WidgetSurface
import org.melmevik.polyplus.client.utils.ClientPlatform

/** the scope widgets get when they are drawn on the lobby. */
private class LobbyWidgetScope(
    private val lobby: LobbyShell,
    private val screen: C_85740840,
    override val width: Dp,
) : WidgetScope {
    override val surface: WidgetSurface get() = WidgetSurface.LOBBY
    override val reducedMotion: Boolean get() = Motion.reduced

    override fun openScreen(factory: (C_85740840) -> C_85740840?) {
        // a factory that returns null leaves the current screen open.
        factory(screen)?.let(ClientPlatform::setScreen)
    }

    // nothing to close on the lobby
    override fun closeHost() {}

    override fun openCustomize() {
        // opens the lobby's customize view straight on its widgets page.
        lobby.openCustomize(CustomizePage.Widgets)
    }
}
