/*
 * Declares the play and stop icon asset paths, plus a page size of eight.
 */
package org.melmevik.polyplus.client.party.soundboard

private const val PLAY_ICON = "assets/polyplus/mainmenu/play-circle.svg"

private const val STOP_ICON = "assets/polyplus/mainmenu/stop-circle.svg"

private const val PAGE_SIZE = 8
