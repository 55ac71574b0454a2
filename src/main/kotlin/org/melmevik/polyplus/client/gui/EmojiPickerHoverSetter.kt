package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.MutableState
import org.melmevik.polyplus.client.emoji.EmojiRegistry

internal class EmojiPickerHoverSetter(private val hoveredDelegate: MutableState<EmojiRegistry.EmojiEntry?>) :
    Function1<EmojiRegistry.EmojiEntry?, Unit> {
    /**
     * Hands the entry, null included, to setHoveredEmoji along with the shared state.
     */
    override fun invoke(item: EmojiRegistry.EmojiEntry?) {
        setHoveredEmoji(hoveredDelegate, item)
    }
}
