/*
 * Looks up the item at an index and returns the key the given function derives for it.
 */
package org.melmevik.polyplus.client.gui.news

class PostListKeys(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
