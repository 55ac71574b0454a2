/*
 * Draws one emoji picker grid cell from an untyped item list, the same way as
 * EmojiPickerUntypedGridCell.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.melmevik.polyplus.client.emoji.EmojiRegistry

class EmojiPickerUntypedGridCellAlt(
    private val items: List<Any?>,
    private val pick: (EmojiRegistry.EmojiEntry) -> Unit,
    private val hovered: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val entry = items[index] as EmojiRegistry.EmojiEntry
        // The hover lambda is remembered without keys, so it is made once; the click lambda is
        // rebuilt whenever pick or entry changes.
        EmojiCell(
            entry,
            remember { { hovered.value = it } },
            remember(pick, entry) { { pick(entry) } },
        )
    }
}
