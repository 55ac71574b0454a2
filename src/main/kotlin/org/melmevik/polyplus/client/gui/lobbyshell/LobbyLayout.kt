/*
 * Holds fixed sizes for the lobby panels and derives insets from them, so the bar, page and right
 * column stay clear of the chat decoration and unit panel.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.unit.dp

/**
 * Layout tokens for the lobby, laid out in a fixed [DESIGN_WIDTH] x [DESIGN_HEIGHT] design space.
 */
internal object LobbyLayout {
    /**
     * 1600 by 900 is a 16:9 space.
     */
    const val DESIGN_WIDTH = 1600f
    const val DESIGN_HEIGHT = 900f

    val margin = 28.dp
    val gap = 16.dp
    val top = 72.dp

    val navbarHeight = 64.dp

    /** Size of the chat decoration. */
    val chatWidth = 340.dp
    val chatHeight = 236.dp

    /** Width of the unit panel. */
    val unitWidth = 350.dp

    /** Height of the unit panel. */
    val unitHeight = 340.dp

    /** Height of the play row. */
    val playHeight = 60.dp

    /** Height of the bar. */
    val barHeight = 52.dp

    /** Corner radius of the panels. */
    val panelRadius = 20.dp

    /** Insets of the bar: it starts past the chat decoration and ends clear of the unit panel. */
    val barStart = margin + chatWidth + gap
    /**
     * barStart works out to 28 + 340 + 16 = 384dp and barEnd to 28 + 350 + 16 = 394dp.
     */
    val barEnd = margin + unitWidth + gap

    /** Bottom inset of the page, clear of the bar. */
    val pageBottom = margin + barHeight + gap

    /** Bottom inset of the right column, clear of the unit panel. */
    val rightColumnBottom = margin + unitHeight + gap
}
