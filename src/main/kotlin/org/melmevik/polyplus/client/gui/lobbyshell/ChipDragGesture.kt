package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed

// one press/drag/release cycle on a chip; the reorder is always ended once it has started
internal suspend fun AwaitPointerEventScope.chipDragGesture(
    reorder: ChipReorder,
    id: String,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Cleared on every press, before any check, so a press that never becomes a drag still clears
    // it.
    reorder.dragged = null
    // only an unconsumed primary-button press can start a drag
    if (down.isConsumed || !currentEvent.buttons.isPrimaryPressed) return
    val slopDown = awaitSlop(down.id, down.position) ?: return
    val localDown = reorder.local(id, down.position) ?: return
    // Any early return before a successful start skips the try, so end() runs only for started
    // reorders.
    if (!reorder.start(id, localDown)) return
    try {
        // apply the position at which the touch slop was crossed
        reorder.local(id, slopDown)?.let(reorder::move)
        while (true) {
            val event = awaitPointerEvent()
            // The drag ends when the pressed pointer is missing from the event.
            val ours = event.changes.firstOrNull { it.id == down.id } ?: break
            // scroll events are not moves
            if (event.type == PointerEventType.Scroll) continue
            if (!ours.pressed) {
                ours.consume()
                break
            }
            ours.consume()
            // only actual movement reorders
            if (ours.position != ours.previousPosition) {
                reorder.local(id, ours.position)?.let(reorder::move)
            }
        }
    } finally {
        reorder.end()
    }
}
