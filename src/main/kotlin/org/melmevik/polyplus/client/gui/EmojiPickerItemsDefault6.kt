package org.melmevik.polyplus.client.gui

object EmojiPickerItemsDefault6 : Function1<Any?, Void?> {
    /**
     * Returns null whatever index it is given.
     */
    override fun invoke(index: Any?): Void? {
        return null
    }
}
