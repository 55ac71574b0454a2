/*
 * Registers the recording tools as a built-in pause-screen widget. Its Bar and Card views both
 * render from the pause state in the given context, and a property reference into the pause config
 * switches it on or off.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.api.pause.PauseWidgetContext
import org.melmevik.polyplus.client.PolyPlusPauseConfig

object RecordingWidget : BuiltInPauseWidget {
    override val id = "polyplus:recording"
    override val title = "Recording"
    override val toggle = PolyPlusPauseConfig::pauseRecordingWidget
    override val icon = asset("video-recorder")
    /**
     * Computed on each read, so availability tracks recordingShown() rather than being fixed when
     * the object is created.
     */
    override val isAvailable: Boolean get() = recordingShown()

    @Composable
    override fun Bar(context: PauseWidgetContext) {
        // The bar form passes volume = false.
        RecordingBarTool(context.pause, volume = false)
    }

    @Composable
    override fun Card(context: PauseWidgetContext) {
        RecordingCardTool(context.pause)
    }
}
