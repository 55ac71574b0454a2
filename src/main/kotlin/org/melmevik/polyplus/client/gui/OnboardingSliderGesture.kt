/*
 * Runs one press-drag-release gesture for the slider. It reports clamped 0..1 progress on the
 * press and on each later change, consumes them, then calls the release callback read at that
 * moment.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitOnboardingSliderGesture(
    thumbPx: Float,
    trackWidthPx: MutableState<Float>,
    currentOnProgress: State<(Float) -> Unit>,
    currentOnRelease: State<() -> Unit>
) {
    // Maps the pointer x onto 0..1 progress, measured from the thumb's centre.
    fun update(x: Float) {
        // For example, a 200px track with a 20px thumb gives a usable width of 180, so x = 100
        // maps to (100 − 10) / 180 = 0.5. The floor of 1 keeps the divisor positive.
        val usable = (trackWidthPx.value - thumbPx).coerceAtLeast(1f)
        currentOnProgress.value(((x - thumbPx / 2f) / usable).coerceIn(0f, 1f))
    }

    val down = awaitFirstDown()
    update(down.position.x)
    down.consume()
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull() ?: break
        update(change.position.x)
        change.consume()
        // The release position is still reported before the loop exits.
        if (!change.pressed) break
    }
    currentOnRelease.value()
}
