/*
 * A content-type function that returns null for any argument it gets.
 */
package org.melmevik.polyplus.client.gui

object EmojiPickerNoContentType : Function1<Any?, Void?> {
    override fun invoke(index: Any?): Void? {
        return null
    }
}
