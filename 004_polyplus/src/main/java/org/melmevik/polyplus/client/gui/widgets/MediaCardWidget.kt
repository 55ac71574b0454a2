package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.gui.pausescreen.PauseEvergreenMedia
import org.melmevik.polyplus.client.gui.pausescreen.asset
import org.melmevik.polyplus.compat.Mods

internal object MediaCardWidget : ShellWidget {
    override val id = "polyplus:media"
    override val title = "Media"
    override val icon = asset("headphones-02")
    override val size = WidgetSize.CARD
    override val surfaces = setOf(WidgetSurface.LOBBY, WidgetSurface.PAUSE)
    override val bleed = true

    // Needs EvergreenHUD loaded and a media backend it supports.
    override fun isAvailable(surface: WidgetSurface) = Mods.evergreenHud && PauseEvergreenMedia.supported()

    @Composable
    override fun Content(scope: WidgetScope) {
        // Only the reduced-motion flag is passed on, so the card renders the same on the lobby and
        // pause surfaces.
        MediaCard(scope.reducedMotion)
    }
}
