package org.melmevik.polyplus.client.gui.news

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Row content for the post list: one [PostRow] per post, marking the selected one. */
fun PostListItem(
    items: List<NewsPost>,
    selected: NewsPost,
    onSelect: (NewsPost) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val post = items[index]
    PostRow(post, post == selected, remember(onSelect, post) { PostSelectAction(onSelect, post) })
}
