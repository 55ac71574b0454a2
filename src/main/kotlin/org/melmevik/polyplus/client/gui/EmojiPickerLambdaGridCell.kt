/*
 * Draws a single picker cell for items[index]. It reports hover changes, including null, through
 * hoveredDelegate and sends clicks through pick.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.melmevik.polyplus.client.emoji.EmojiRegistry

/** Renders one emoji cell of the picker grid, tracking hover and forwarding clicks to [pick]. */
class EmojiPickerLambdaGridCell(private val items: List<EmojiRegistry.EmojiEntry>, private val pick: (EmojiRegistry.EmojiEntry) -> Unit, private val hoveredDelegate: MutableState<EmojiRegistry.EmojiEntry?>) {
    @Composable
    fun LazyGridItemScope.item(index: Int) {
        // The caller must pass an index inside items; an index out of range throws.
        val entry = items[index]
        val onHover = remember { { hovered: EmojiRegistry.EmojiEntry? -> hoveredDelegate.value = hovered } }
        // Recreated when pick or entry changes, so a cell reused for another index calls pick with
        // its new entry.
        val onClick = remember(pick, entry) { { pick(entry) } }
        EmojiCell(entry, onHover, onClick)
    }
}
