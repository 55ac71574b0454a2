package org.melmevik.polyplus.client.gui.pausescreen

/** A screen corner for a pause widget. */
enum class PauseWidgetCorner {
    TOP_RIGHT,
    BOTTOM_LEFT,
}
