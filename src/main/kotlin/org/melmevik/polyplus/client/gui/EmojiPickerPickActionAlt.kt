package org.melmevik.polyplus.client.gui

import org.melmevik.polyplus.client.emoji.EmojiRegistry

/**
 * Same as EmojiPickerPickAction, paired with EmojiPickerHoverSetterAlt in
 * EmojiPickerGridCellAlt.
 */
internal class EmojiPickerPickActionAlt(
    private val pick: (EmojiRegistry.EmojiEntry) -> Unit,
    private val entry: EmojiRegistry.EmojiEntry,
) : Function0<Unit> {
    override fun invoke() {
        pick(entry)
    }
}
