/*
 * Turns an entry-based content-type function into one that takes a grid index, by reading the
 * entry from items.
 */
package org.melmevik.polyplus.client.gui

import org.melmevik.polyplus.client.emoji.EmojiRegistry

class EmojiPickerItemContentTypeAlt(
    private val contentType: (EmojiRegistry.EmojiEntry) -> Any,
    private val items: List<EmojiRegistry.EmojiEntry>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // An index outside items throws before contentType is called.
        return contentType(items[index])
    }
}
