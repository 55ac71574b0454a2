package org.melmevik.polyplus.client.gui

object EmojiPickerItemsDefault1 : Function1<Any?, Void?> {
    /**
     * Ignores its argument and always returns null for any index.
     */
    override fun invoke(index: Any?): Void? {
        return null
    }
}
