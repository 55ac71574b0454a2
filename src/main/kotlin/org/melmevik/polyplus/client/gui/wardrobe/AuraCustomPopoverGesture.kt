/*
 * Turns a press and drag over the strip into a live alpha preview, then one commit on release.
 * Each pressed position writes alpha into the shared AuraPickerState and goes through
 * auraCustomPopoverEmitPreview. auraCustomPopoverEmitCommit runs once no pointer stays pressed.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Press/drag tracking over the alpha strip: map x to [0,1] alpha, preview live. */
internal suspend fun AwaitPointerEventScope.auraCustomPopoverGesture(
    state: AuraPickerState,
    onPreview: (Int) -> Unit,
    hexText: MutableState<String>,
    onCommit: (Int) -> Unit,
    hexPending: MutableState<Boolean>,
) {
    val down = awaitFirstDown()
    updatePreviewAlpha(state, this, onPreview, hexText, down.position.x)
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { ch ->
            if (ch.pressed) {
                updatePreviewAlpha(state, this, onPreview, hexText, ch.position.x)
                ch.consume()
            }
        }
        // The drag ends only when every pointer is up, so the commit follows the last release.
        if (event.changes.none { it.pressed }) break
    }
    auraCustomPopoverEmitCommit(state, onCommit, hexPending)
}

private fun updatePreviewAlpha(
    state: AuraPickerState,
    scope: AwaitPointerEventScope,
    onPreview: (Int) -> Unit,
    hexText: MutableState<String>,
    x: Float,
) {
    // Alpha is x over the strip width, clamped. For example, x=150 on a 200-wide strip gives 0.75,
    // and a drag past an edge gives 0 or 1.
    state.alpha = (x / scope.size.width).coerceIn(0f, 1f)
    auraCustomPopoverEmitPreview(state, onPreview, hexText)
}
