/*
 * Turns Enter key presses in a message composer into a newline or a send, unless the composer is
 * disabled. It also reports the press so the caller can consume it.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Newline on Shift+Enter, send on plain Enter; reports whether the key was Enter. */
private class MessageComposerEnterKeysLambda(
    private val disabled: Boolean,
    private val insertNewline: () -> Unit,
    private val trySend: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown counts as Enter, so releasing Enter returns false.
        val isEnter = event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        if (isEnter && !disabled) {
            if (event.isShiftPressed) insertNewline() else trySend()
        }
        // This returns true even when disabled, so Enter is still reported while nothing is sent.
        return isEnter
    }
}
