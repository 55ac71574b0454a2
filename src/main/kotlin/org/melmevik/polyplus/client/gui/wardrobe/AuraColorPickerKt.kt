/*
 * Turns a press-and-drag on the saturation/brightness pane into colour changes. Each pressed
 * pointer position is scaled by the current pane size and clamped to 0..1. It is then written into
 * the shared picker state and sent out as a preview. Releasing every pointer ends the gesture with
 * a single commit.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Handles one gesture on the SV pane. The first press is ignored unless the popover is [active]; otherwise it and
 * every following pressed pointer set saturation and brightness, and once no pointer is pressed the colour is committed.
 */
private suspend fun AwaitPointerEventScope.auraPopoverGesture(
    active: State<Boolean>,
    state: AuraPickerState,
    paneSize: MutableState<Size>,
    onPreview: (Int) -> Unit,
    hexText: MutableState<String>,
    onCommit: (Int) -> Unit,
    hexPending: MutableState<Boolean>,
) {
    val down = awaitFirstDown()
    // When inactive, the gesture returns before any update, so neither a preview nor a commit is
    // sent.
    if (!active.value) return
    updateFromPosition(state, paneSize, onPreview, hexText, down.position.x, down.position.y)

    while (true) {
        val event = awaitPointerEvent()
        val moved = event.changes.filter { it.pressed }
        for (change in moved) {
            updateFromPosition(state, paneSize, onPreview, hexText, change.position.x, change.position.y)
            // Consuming each change tells other pointer handlers that the drag position has been
            // used.
            change.consume()
        }
        // An event with no pressed pointers means every pointer was released, so the loop ends and
        // the commit runs exactly once.
        if (moved.isEmpty()) break
    }
    emitCommit(state, onCommit, hexPending)
}

private fun updateFromPosition(
    state: AuraPickerState,
    paneSize: MutableState<Size>,
    onPreview: (Int) -> Unit,
    hexText: MutableState<String>,
    x: Float,
    y: Float,
) {
    state.saturation = (x / paneSize.value.width).coerceIn(0f, 1f)
    // Brightness is inverted so the top edge is brightest; on a 200x100 pane, a point at (50, 25)
    // gives saturation 0.25 and brightness 0.75.
    state.brightness = 1f - (y / paneSize.value.height).coerceIn(0f, 1f)
    emitPreview(state, onPreview, hexText)
}
