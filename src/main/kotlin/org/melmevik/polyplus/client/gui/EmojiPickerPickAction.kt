/*
 * Binds one entry to a pick callback, so calling this with no arguments picks that entry.
 */
package org.melmevik.polyplus.client.gui

import org.melmevik.polyplus.client.emoji.EmojiRegistry

internal class EmojiPickerPickAction(
    private val pick: (EmojiRegistry.EmojiEntry) -> Unit,
    private val entry: EmojiRegistry.EmojiEntry,
) : Function0<Unit> {
    override fun invoke() {
        pick(entry)
    }
}
