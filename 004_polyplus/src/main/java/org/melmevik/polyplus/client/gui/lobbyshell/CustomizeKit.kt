package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.unit.dp

/** Metrics shared across the customize pages. */
object CustomizeKit {
    /**
     * All sizes are in dp, so they scale with screen density.
     */
    val PanelWidth = 380.dp
    val Inset = 16.dp
    val SectionGap = 10.dp
    val RowHeight = 44.dp
    val RowRadius = 10.dp
    val ValueWidth = 150.dp
    val SegmentHeight = 32.dp
}
