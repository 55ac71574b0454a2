package org.melmevik.polyplus.client.gui.news

/**
 * Lazy-list content-type provider that delegates to [contentType] with the item
 * at the given index from [items].
 */
class PostListContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
