/*
 * Looks up the item at an index and returns the content type the given function derives for it.
 */
package org.melmevik.polyplus.client.gui.news

class PostListContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
