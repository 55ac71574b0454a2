/*
 * Turns a press and drag across the element into a hue from 0 to 360, sending a preview for each
 * pressed position and one commit after every pointer is released.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitAuraHueGesture(
    active: State<Boolean>,
    state: AuraPickerState,
    onPreview: (Int) -> Unit,
    hexText: MutableState<String>,
    onCommit: (Int) -> Unit,
    hexPending: MutableState<Boolean>,
) {
    val down = awaitFirstDown()
    // An inactive picker still waits for the press but returns before any preview or commit.
    if (!active.value) {
        return
    }
    fun updateHueFromX(x: Float) {
        // Hue is the fraction of width times 360: x 50 on width 200 gives 90, and drags past
        // either edge clamp to 0 or 360.
        state.hue = ((x / size.width) * 360f).coerceIn(0f, 360f)
        auraCustomPopoverEmitPreview(state, onPreview, hexText)
    }
    updateHueFromX(down.position.x)
    var pointerUp = false
    while (!pointerUp) {
        val event = awaitPointerEvent()
        for (change in event.changes) {
            if (change.pressed) {
                updateHueFromX(change.position.x)
                change.consume()
            }
        }
        // The gesture ends once no pointer is pressed anymore.
        pointerUp = event.changes.all { !it.pressed }
    }
    auraCustomPopoverEmitCommit(state, onCommit, hexPending)
}
