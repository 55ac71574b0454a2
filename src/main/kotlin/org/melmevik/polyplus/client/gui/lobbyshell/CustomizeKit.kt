/*
 * Holds fixed dp sizes for laying out the customize pages; it keeps no state and has no logic.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.unit.dp

/** Metrics shared across the customize pages. */
object CustomizeKit {
    val panelWidth = 380.dp
    val inset = 16.dp
    val sectionGap = 10.dp
    val rowHeight = 44.dp
    val rowRadius = 10.dp
    val ValueWidth = 150.dp
    val SegmentHeight = 32.dp
}
