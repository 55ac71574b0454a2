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

    val Margin = 28.dp
    val Gap = 16.dp
    val Top = 72.dp

    val NavbarHeight = 64.dp

    /** Size of the chat decoration. */
    val ChatWidth = 340.dp
    val ChatHeight = 236.dp

    /** Width of the unit panel. */
    val UnitWidth = 350.dp

    /** Height of the unit panel. */
    val UnitHeight = 340.dp

    /** Height of the play row. */
    val PlayHeight = 60.dp

    /** Height of the bar. */
    val BarHeight = 52.dp

    /** Corner radius of the panels. */
    val PanelRadius = 20.dp

    /** Insets of the bar: it starts past the chat decoration and ends clear of the unit panel. */
    val BarStart = Margin + ChatWidth + Gap
    /**
     * BarStart works out to 28 + 340 + 16 = 384dp and BarEnd to 28 + 350 + 16 = 394dp.
     */
    val BarEnd = Margin + UnitWidth + Gap

    /** Bottom inset of the page, clear of the bar. */
    val PageBottom = Margin + BarHeight + Gap

    /** Bottom inset of the right column, clear of the unit panel. */
    val RightColumnBottom = Margin + UnitHeight + Gap
}
