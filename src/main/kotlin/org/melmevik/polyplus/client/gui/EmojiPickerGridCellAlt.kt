package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.melmevik.polyplus.client.emoji.EmojiRegistry

/**
 * Same as EmojiPickerGridCell but builds the Alt hover setter and pick action; each call
 * composes one EmojiCell, and an index outside items throws first.
 */
class EmojiPickerGridCellAlt(
    private val items: List<EmojiRegistry.EmojiEntry>,
    private val pick: (EmojiRegistry.EmojiEntry) -> Unit,
    private val hoveredDelegate: MutableState<EmojiRegistry.EmojiEntry?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val entry = items[index]
        // The hover setter is kept for the whole composition; the pick action is rebuilt when pick or entry changes
        EmojiCell(
            entry,
            remember { EmojiPickerHoverSetterAlt(hoveredDelegate) },
            remember(pick, entry) { EmojiPickerPickActionAlt(pick, entry) },
        )
    }
}
