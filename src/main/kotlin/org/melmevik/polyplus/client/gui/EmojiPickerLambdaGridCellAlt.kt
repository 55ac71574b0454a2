/*
 * Builds one emoji grid cell from items by its index. The cell writes the hovered entry into
 * hoveredDelegate and sends clicks to pick.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.melmevik.polyplus.client.emoji.EmojiRegistry

/** Renders one emoji cell of the picker grid, tracking hover and forwarding clicks to [pick]. */
class EmojiPickerLambdaGridCellAlt(private val items: List<EmojiRegistry.EmojiEntry>, private val pick: (EmojiRegistry.EmojiEntry) -> Unit, private val hoveredDelegate: MutableState<EmojiRegistry.EmojiEntry?>) {
    @Composable
    fun LazyGridItemScope.item(index: Int) {
        // index must lie within items, or the list lookup throws.
        val entry = items[index]
        val onHover = remember { { hovered: EmojiRegistry.EmojiEntry? -> hoveredDelegate.value = hovered } }
        // Keyed on pick and entry, so the click callback is rebuilt when either changes.
        val onClick = remember(pick, entry) { { pick(entry) } }
        EmojiCell(entry, onHover, onClick)
    }
}
