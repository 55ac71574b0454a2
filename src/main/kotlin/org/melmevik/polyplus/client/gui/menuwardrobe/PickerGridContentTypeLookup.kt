/*
 * Turns an item-based content-type function into the grid's index-based lookup by reading items at
 * that index.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

internal class PickerGridContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
