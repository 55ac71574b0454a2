package org.melmevik.polyplus.client.gui.lobbyshell

/**
 * One stop of the guided tour: the [TourAnchor] region it points at, with a title and text.
 */
internal class TourStop(val anchor: TourAnchor, val title: String, val text: String)
