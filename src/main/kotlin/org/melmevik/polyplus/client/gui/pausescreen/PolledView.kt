package org.melmevik.polyplus.client.gui.pausescreen

/**
 * A view paired with the revision it was computed at.
 */
internal data class PolledView(val revision: Int, val view: PauseWidgetsView)
