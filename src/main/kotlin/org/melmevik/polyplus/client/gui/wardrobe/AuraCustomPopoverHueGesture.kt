/*
 * Turns one press-drag-release on the hue strip into hue updates: each pressed position sets the
 * hue and emits a preview, and the release emits a single commit.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Track a single press+drag+release on the hue rect. Runs inside a `pointerInput` block. */
internal suspend fun AwaitPointerEventScope.trackHueGesture(
    state: AuraPickerState,
    onPreview: (Int) -> Unit,
    hexText: MutableState<String>,
    onCommit: (Int) -> Unit,
    hexPending: MutableState<Boolean>,
) {
    fun applyX(x: Float) {
        // Maps x across the pointer scope's width to 0..360 degrees; for example x=150 on width
        // 300 gives 180, and drags past either edge clamp.
        state.hue = (x / size.width * 360f).coerceIn(0f, 360f)
        emitPreview(state, onPreview, hexText)
    }
    val down = awaitFirstDown()
    applyX(down.position.x)
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { ch ->
            if (ch.pressed) { applyX(ch.position.x); ch.consume() }
        }
        if (event.changes.all { !it.pressed }) break
    }
    // Reached only once every pointer has lifted, so the commit fires once per gesture.
    emitCommit(state, onCommit, hexPending)
}
