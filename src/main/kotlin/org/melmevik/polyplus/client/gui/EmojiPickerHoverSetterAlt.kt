/*
 * Wraps a shared hover state in a callable object, so each hovered emoji entry, or null, is handed
 * to setHoveredEmoji with that state.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.MutableState
import org.melmevik.polyplus.client.emoji.EmojiRegistry

/**
 * Implementing Function1 lets an instance be passed wherever an (EmojiEntry?) -> Unit lambda is
 * expected.
 */
internal class EmojiPickerHoverSetterAlt(private val hoveredDelegate: MutableState<EmojiRegistry.EmojiEntry?>) :
    Function1<EmojiRegistry.EmojiEntry?, Unit> {
    /**
     * Same as EmojiPickerHoverSetter; null is forwarded unchanged to setHoveredEmoji.
     */
    override fun invoke(item: EmojiRegistry.EmojiEntry?) {
        setHoveredEmoji(hoveredDelegate, item)
    }
}
