package org.melmevik.polyplus.client.gui.news

/**
 * Lazy-list key provider that delegates to [key] with the item at the given index
 * from [items].
 */
class PostListKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must be valid for items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
