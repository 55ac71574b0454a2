package org.melmevik.polyplus.client.gui.pausescreen

/**
 * Implementations are notified each time the widget's visibility changes.
 */
interface PauseWidgetPresence {
    /** Called when the widget is shown. */
    fun shown()

    /** Called when the widget is hidden. */
    fun hidden()
}
