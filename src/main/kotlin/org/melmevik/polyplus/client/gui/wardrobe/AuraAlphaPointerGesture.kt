/*
 * Turns a press and drag across the element into an alpha from 0 to 1, previewing each pressed
 * position and committing once all pointers lift.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitAuraAlphaGesture(
    active: State<Boolean>,
    state: AuraPickerState,
    onPreview: (Int) -> Unit,
    hexText: MutableState<String>,
    onCommit: (Int) -> Unit,
    hexPending: MutableState<Boolean>,
) {
    val down = awaitFirstDown()
    if (!active.value) {
        return
    }
    fun updateAlphaFromX(x: Float) {
        // Alpha is the plain width fraction: x 50 on width 200 gives 0.25, clamped at the edges.
        state.alpha = (x / size.width).coerceIn(0f, 1f)
        auraCustomPopoverEmitPreview(state, onPreview, hexText)
    }
    // Applying the down position first means a tap without movement still sets a value and commits
    // it.
    updateAlphaFromX(down.position.x)
    var pointerUp = false
    while (!pointerUp) {
        val event = awaitPointerEvent()
        for (change in event.changes) {
            if (change.pressed) {
                updateAlphaFromX(change.position.x)
                change.consume()
            }
        }
        // The gesture ends once no pointer is pressed anymore.
        pointerUp = event.changes.all { !it.pressed }
    }
    auraCustomPopoverEmitCommit(state, onCommit, hexPending)
}
