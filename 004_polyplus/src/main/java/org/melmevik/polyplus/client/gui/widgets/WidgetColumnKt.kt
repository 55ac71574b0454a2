/*
 * Turns a primary-button press on a widget into a reorder drag: once the slop is crossed it starts
 * the list, passes it vertical deltas, and ends it however the gesture finishes.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed

private suspend fun AwaitPointerEventScope.dragSourceGesture(list: ReorderList, id: String) {
    val down = awaitFirstDown(requireUnconsumed = false)
    if (!currentEvent.buttons.isPrimaryPressed) return
    val crossed = awaitSlop(down.id, down.position) ?: return
    // A false start leaves the gesture before any move or end call.
    if (!list.start(id)) return
    try {
        // Apply the distance already covered while crossing the touch slop
        list.move(crossed.y - down.position.y)
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // Scroll events are skipped so wheel input does not shift the drag.
            if (event.type == PointerEventType.Scroll) continue
            if (!change.pressed) {
                change.consume()
                break
            }
            val dy = change.position.y - change.previousPosition.y
            change.consume()
            if (dy != 0f) list.move(dy)
        }
    } finally {
        // Runs on release, lost pointer or cancellation.
        list.end()
    }
}
