package org.melmevik.polyplus.client.gui.news

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Content provider for a news-post lazy-list item at [it] within [items],
 * rendering a [PostRow] that invokes [onSelect] for that row's post.
 *
 * @see PostRow
 * @see LazyItemScope
 */
class PostListItemContent(
    private val items: List<NewsPost>,
    private val selected: NewsPost?,
    private val onSelect: (NewsPost) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(it: Int) {
        // The index must be within items. The click lambda is remembered per onSelect and post, so
        // recompositions reuse it until either changes.
        val post = items[it]
        // Selection is compared by identity.
        PostRow(post, post === selected, remember(onSelect, post) { { onSelect(post) } })
    }
}
