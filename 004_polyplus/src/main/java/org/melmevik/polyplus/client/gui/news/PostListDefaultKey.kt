package org.melmevik.polyplus.client.gui.news

/**
 * Lazy-list provider that returns null for every item.
 */
object PostListDefaultKey : (Any) -> Any? {
    /**
     * Null means no custom value is supplied, so every item is treated alike.
     */
    override fun invoke(item: Any): Any? = null
}
