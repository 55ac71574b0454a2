/*
 * Draws one emoji picker grid cell: looks up the item by index and gives EmojiCell a hover
 * callback that writes the shared hovered state and a click callback that passes this entry to
 * pick.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.melmevik.polyplus.client.emoji.EmojiRegistry

/** The grid cell for one [EmojiRegistry.EmojiEntry], bound to the shared [pick] / [hovered] state. */
class EmojiPickerUntypedGridCell(
    private val items: List<Any?>,
    private val pick: (EmojiRegistry.EmojiEntry) -> Unit,
    private val hovered: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws if the item at this index is not an EmojiEntry.
        val entry = items[index] as EmojiRegistry.EmojiEntry
        EmojiCell(
            entry,
            remember { { hovered.value = it } },
            remember(pick, entry) { { pick(entry) } },
        )
    }
}
