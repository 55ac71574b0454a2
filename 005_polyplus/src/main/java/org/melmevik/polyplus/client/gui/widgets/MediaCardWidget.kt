/*
 * Registers the system media card as a card-sized shell widget on the lobby and pause surfaces. It
 * is hidden wherever SystemMedia reports no support, and it draws MediaCard with the
 * reduced-motion flag.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.gui.pausescreen.asset
import org.melmevik.polyplus.client.media.SystemMedia

/**
 * The system media card. Available only where [SystemMedia] is supported.
 */
object MediaCardWidget : ShellWidget {
    override val id = "polyplus:media"
    override val title = "Media"
    override val icon: String = asset("headphones-02")
    override val size = WidgetSize.CARD
    override val surfaces = setOf(WidgetSurface.LOBBY, WidgetSurface.PAUSE)
    override val bleed = true

    /**
     * The surface argument is ignored, so support alone decides availability.
     */
    override fun isAvailable(surface: WidgetSurface) = SystemMedia.supported()

    @Composable
    override fun Content(scope: WidgetScope) = MediaCard(scope.reducedMotion)
}
