/*
 * Zero-argument callback that passes its stored post to onSelect when invoked.
 */
package org.melmevik.polyplus.client.gui.news

internal class PostSelectAction(
    private val onSelect: (NewsPost) -> Unit,
    private val post: NewsPost,
) : () -> Unit {
    override fun invoke() = onSelect(post)
}
