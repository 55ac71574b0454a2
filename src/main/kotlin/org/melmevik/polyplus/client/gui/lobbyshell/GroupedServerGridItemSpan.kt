package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Item span of the grouped grid, looked up from the item at each index.
 */
class GroupedServerGridItemSpan<T>(
    private val span: LazyGridItemSpanScope.(Int, T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span lambda runs with the grid's span scope as receiver, given the index and item.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = scope.span(index, items[index])
}
