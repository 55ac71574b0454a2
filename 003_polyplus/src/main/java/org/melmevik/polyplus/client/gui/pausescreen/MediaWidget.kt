package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.api.pause.PauseWidget
import org.melmevik.polyplus.api.pause.PauseWidgetContext

/**
 * Pause-screen media widget. Implements [FullBleedPanel] so its panel can take over the pause-screen
 * background via [MediaPanel].
 */
object MediaWidget : PauseWidget, FullBleedPanel, PauseWidgetPresence {
    override val id = "polyplus:media"
    override val title = "Media"
    override val icon = asset("headphones-02")
    override val supportsPanel = true

    /**
     * A getter rather than a stored value, so availability is rechecked against
     * PauseEvergreenMedia.supported() on every read.
     */
    override val isAvailable: Boolean
        get() = PauseEvergreenMedia.supported()

    // Hold media demand only while the widget is on screen.
    override fun shown() = PauseEvergreenMedia.acquire()
    /**
     * Balances the acquire in shown(); the two calls must stay paired so media demand is not left
     * held after the widget leaves the screen.
     */
    override fun hidden() = PauseEvergreenMedia.release()

    @Composable
    override fun Bar(context: PauseWidgetContext) = MediaBar(context.reducedMotion)

    @Composable
    override fun Card(context: PauseWidgetContext) = MediaCard(context.reducedMotion)

    @Composable
    override fun Panel(context: PauseWidgetContext) {
        MediaPanel(context.reducedMotion)
    }
}
