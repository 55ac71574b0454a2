package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A fixed 3x2 cell grid with a uniform gap between cells.
 */
internal object PageGrid {
    const val COLUMNS = 3
    const val ROWS = 2
    val gap = 12.dp

    /**
     * Cell height once the gaps are removed: 300dp gives (300 - 12) / 2 = 144dp.
     */
    fun rowHeight(maxHeight: Dp): Dp = (maxHeight - gap * (ROWS - 1)) / ROWS
}
