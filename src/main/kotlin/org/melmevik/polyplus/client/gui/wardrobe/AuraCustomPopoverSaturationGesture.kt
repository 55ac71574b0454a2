/*
 * Turns one press-drag-release on the saturation/brightness pane into picker updates: each pressed
 * position sets both values and emits a preview, and the final release emits one commit.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Track a single press+drag+release on the S/B rect. Runs inside a `pointerInput` block. */
internal suspend fun AwaitPointerEventScope.trackSaturationGesture(
    state: AuraPickerState,
    paneSize: MutableState<Size>,
    onPreview: (Int) -> Unit,
    hexText: MutableState<String>,
    onCommit: (Int) -> Unit,
    hexPending: MutableState<Boolean>,
) {
    fun apply(x: Float, y: Float) {
        // Width and height are read from paneSize on every call, not from the pointer scope's
        // size.
        state.saturation = (x / paneSize.value.width).coerceIn(0f, 1f)
        // Y is inverted so the top edge is full brightness: y=0 gives 1 and y=height gives 0.
        state.brightness = 1f - (y / paneSize.value.height).coerceIn(0f, 1f)
        emitPreview(state, onPreview, hexText)
    }
    val down = awaitFirstDown()
    apply(down.position.x, down.position.y)
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { ch ->
            if (ch.pressed) { apply(ch.position.x, ch.position.y); ch.consume() }
        }
        // Pressed changes are consumed above, and the loop ends once no pointer remains pressed.
        if (event.changes.all { !it.pressed }) break
    }
    emitCommit(state, onCommit, hexPending)
}
