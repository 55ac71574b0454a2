package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Maps vertical wheel scrolling onto a horizontally scrolled [ScrollState].
 *
 * Each scroll event advances [target] rather than the state's own value, so rapid wheel input accumulates instead of
 * restarting from the current position every time.
 */
internal suspend fun AwaitPointerEventScope.awaitWheelScroll(
    state: ScrollState,
    target: Ref.FloatRef,
    coroutineScope: CoroutineScope
) {
    while (true) {
        // The Initial pass lets this see wheel events before the horizontal scroll modifier does.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type != PointerEventType.Scroll) continue
        val delta = event.changes.fold(Offset.Zero) { total, change -> total + change.scrollDelta }
        // Hand horizontal-dominant scrolls back to the scroll modifier (trackpad sideways swipes).
        if (abs(delta.y) <= abs(delta.x)) continue
        val forward = delta.y > 0f
        // At the edge in the wheel's direction the event is left unconsumed for outer scrollables.
        if (if (forward) !state.canScrollForward else !state.canScrollBackward) continue
        for (change in event.changes) change.consume()

        // Continuing in the same direction composes onto the existing target; an opposing scroll, or one with no
        // scroll in progress, starts from the live position.
        if (!state.isScrollInProgress || (target.element > state.value) != forward) target.element = state.value.toFloat()
        // Wheel delta is scaled by density into pixels and clamped to 0..maxValue. For example, 3
        // at density 2 moves 6 px.
        target.element = (target.element + delta.y * density).coerceIn(0f, state.maxValue.toFloat())
        // The animation is launched rather than awaited, so the loop keeps reading wheel events
        // while it runs.
        coroutineScope.launch {
            state.animateScrollTo(target.element.roundToInt())
        }
    }
}
