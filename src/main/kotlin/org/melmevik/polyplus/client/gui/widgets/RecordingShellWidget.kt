/*
 * Registers the recording widget as a BLOCK-sized shell widget for the pause surface only, and
 * passes its scope straight to RecordingWidget.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.gui.pausescreen.RecordingWidget
import org.melmevik.polyplus.client.gui.pausescreen.asset
import org.melmevik.polyplus.client.gui.pausescreen.recordingShown

internal object RecordingShellWidget : ShellWidget {
    override val id = "polyplus:recording"
    override val title = "Recording"
    override val icon = asset("video-recorder")
    override val size = WidgetSize.BLOCK
    override val surfaces = setOf(WidgetSurface.PAUSE)
    override val bleed = true

    /**
     * The surface check matches the surfaces set, so this returns false for any surface other than
     * pause, even when recordingShown is true.
     */
    override fun isAvailable(surface: WidgetSurface) = surface == WidgetSurface.PAUSE && recordingShown()

    @Composable
    override fun Content(scope: WidgetScope) {
        RecordingWidget(scope)
    }
}
