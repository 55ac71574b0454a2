package org.melmevik.polyplus.client.gui.pausescreen

/** Pairs the current [view] with a [refresh] callback. */
class PauseWidgetsHandle(val view: PauseWidgetsView, val refresh: () -> Unit)
