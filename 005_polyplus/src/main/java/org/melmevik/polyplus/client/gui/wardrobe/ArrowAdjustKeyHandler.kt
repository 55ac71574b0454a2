/*
 * Turns key events into arrow-key adjustments through a handler whose true result means the key
 * was consumed. An editing flag shared with the caller gates the arrows. Each arrow key-down
 * passes a unit offset to the current step callback. A true result from that callback sets the
 * dirty flag, which is handed with done to stopEditing.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Drives the arrow-key adjust mode. Enter toggles editing, Escape stops it, and while editing the arrow keys
 * call [step]; up and down only move when [vertical] is set. Keys are only consumed when they are used.
 */
private class ArrowAdjustKeyHandler(
    private val vertical: Boolean,
    private val editing: MutableState<Boolean>,
    private val step: State<(Float, Float) -> Boolean>,
    private val dirty: MutableState<Boolean>,
    private val done: State<() -> Unit>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.key == Key.Enter || event.key == Key.NumPadEnter) {
            // Enter is consumed on both key-down and key-up, but only toggles on key-up.
            if (event.type == KeyEventType.KeyUp) {
                if (editing.value) stopEditing(editing, dirty, done) else editing.value = true
            }
            return true
        }
        if (event.key == Key.Escape) {
            if (!editing.value) return false
            // Escape acts on key-down and also swallows the matching key-up while editing; outside
            // editing it is left for other handlers.
            if (event.type == KeyEventType.KeyDown) stopEditing(editing, dirty, done)
            return true
        }
        if (!editing.value) return false
        // Arrows move once per key-down; key-ups during editing fall through unconsumed.
        if (event.type != KeyEventType.KeyDown) return false
        val dx = when (event.key) {
            Key.DirectionLeft -> -1f
            Key.DirectionRight -> 1f
            else -> 0f
        }
        val dy = when (event.key) {
            // When vertical is false, up and down give dy 0, and with dx also 0 they are left
            // unconsumed by the check below.
            Key.DirectionUp -> if (vertical) -1f else 0f
            Key.DirectionDown -> if (vertical) 1f else 0f
            else -> 0f
        }
        if (dx == 0f && dy == 0f) return false
        // The key is consumed even when step returns false, and only a true result marks the
        // session dirty; for example, Left calls step(-1f, 0f).
        if (step.value(dx, dy)) dirty.value = true
        return true
    }
}
