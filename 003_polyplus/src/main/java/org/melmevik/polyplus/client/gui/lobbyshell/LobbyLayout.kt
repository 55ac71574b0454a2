package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.unit.dp

/**
 * Layout geometry for the lobby shell.
 *
 * The derived edges are measured from the window border: [Margin], the box size, then [Gap].
 */
internal object LobbyLayout {
    const val DESIGN_WIDTH = 1600f
    const val DESIGN_HEIGHT = 900f

    val Margin = 28.dp
    val Gap = 16.dp

    val Top = 72.dp

    val NavbarHeight = 64.dp

    val ChatWidth = 340.dp
    val ChatHeight = 236.dp

    val UnitWidth = 350.dp
    val UnitHeight = 340.dp
    val PlayHeight = 60.dp
    val BarHeight = 52.dp

    /**
     * Example: 28 + 340 + 16 = 384dp from the window border.
     */
    val BarStart = Margin + ChatWidth + Gap
    val BarEnd = Margin + UnitWidth + Gap
    val PageBottom = Margin + BarHeight + Gap
    /**
     * 28 + 340 + 16 = 384dp; changing Margin or Gap moves all four edges.
     */
    val RightColumnBottom = Margin + UnitHeight + Gap
}
