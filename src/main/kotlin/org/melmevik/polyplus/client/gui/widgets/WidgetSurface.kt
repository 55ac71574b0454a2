/*
 * Marks which of two surfaces, lobby or pause, widgets are shown on.
 */
package org.melmevik.polyplus.client.gui.widgets

enum class WidgetSurface {
    LOBBY,
    PAUSE,
}
