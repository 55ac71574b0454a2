/*
 * Turns an entry-based span function into the index-based form used for Compose lazy-grid spans,
 * passing the span scope through unchanged.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import org.melmevik.polyplus.client.emoji.EmojiRegistry

class EmojiPickerItemSpan(
    private val span: (LazyGridItemSpanScope, EmojiRegistry.EmojiEntry) -> GridItemSpan,
    private val items: List<EmojiRegistry.EmojiEntry>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        // The entry is read from items first, so a bad index throws before span is called.
        return span(scope, items[index])
    }
}
