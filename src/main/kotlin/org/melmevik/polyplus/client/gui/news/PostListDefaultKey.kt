/*
 * Key function that ignores its argument and always returns null.
 */
package org.melmevik.polyplus.client.gui.news

object PostListDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
