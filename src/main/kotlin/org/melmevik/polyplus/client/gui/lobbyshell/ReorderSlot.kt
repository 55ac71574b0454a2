package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize

/**
 * A laid-out row as reported by [ReorderViewport.slots]: its key, list index,
 * offset and size.
 */
class ReorderSlot(
    val key: Any,
    val index: Int,
    val offset: Offset,
    val size: IntSize,
) {
    /**
     * Recomputed on each read. It spans offset to offset plus size, as floats.
     */
    val bounds: Rect get() = Rect(offset, size.toSize())
}
