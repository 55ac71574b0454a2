/*
 * Exposes the pause-screen recording tile as a shell widget, supplying fixed metadata and handing
 * all drawing to RecordingWidget with the caller's scope.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.gui.pausescreen.RecordingWidget
import org.melmevik.polyplus.client.gui.pausescreen.asset
import org.melmevik.polyplus.client.gui.pausescreen.recordingShown

/**
 * Recording widget shown as a block tile on the pause screen, drawn edge to edge.
 * Available only on the pause surface and only while recording is shown.
 */
object RecordingShellWidget : ShellWidget {
    override val id = "polyplus:recording"
    override val title = "Recording"
    override val icon = asset("video-recorder")
    override val size = WidgetSize.BLOCK
    override val surfaces = setOf(WidgetSurface.PAUSE)
    override val bleed = true

    /**
     * The surface check runs first, so recordingShown() is consulted only for the pause surface;
     * availability repeats the surfaces restriction rather than relying on it alone.
     */
    override fun isAvailable(surface: WidgetSurface) = surface == WidgetSurface.PAUSE && recordingShown()

    @Composable
    override fun Content(scope: WidgetScope) = RecordingWidget(scope)
}
