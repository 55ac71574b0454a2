/*
 * Turns an item key function into an index-based one by reading items at that index.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

internal class PickerGridKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
