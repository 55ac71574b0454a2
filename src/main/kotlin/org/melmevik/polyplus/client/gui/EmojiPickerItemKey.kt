/*
 * Turns an entry-based key function into one that takes a grid index, by reading the entry from
 * items.
 */
package org.melmevik.polyplus.client.gui

import org.melmevik.polyplus.client.emoji.EmojiRegistry

class EmojiPickerItemKey(
    private val key: (EmojiRegistry.EmojiEntry) -> Any,
    private val items: List<EmojiRegistry.EmojiEntry>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // An out-of-range index throws before key runs.
        return key(items[index])
    }
}
