package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.melmevik.oneconfig.internal.ui.components.wheelScrollDp

internal suspend fun AwaitPointerEventScope.scrollWheel(
    state: ScrollState,
    target: Ref.FloatRef,
    scope: CoroutineScope,
) {
    while (true) {
        // The Initial pass sees the wheel before children, so consuming here keeps nested
        // scrollables from reacting.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type != PointerEventType.Scroll) continue
        val wheel = wheelScrollDp(event)
        // Only input whose vertical part dominates is turned into horizontal scrolling.
        if (abs(wheel.y) <= abs(wheel.x)) continue
        val forward = wheel.y > 0f
        // At an edge the event stays unconsumed, so an outer scroller can take it.
        if (if (forward) !state.canScrollForward else !state.canScrollBackward) continue

        event.changes.forEach(PointerInputChange::consume)
        // New input owns the latest visual offset; rapid wheel events then
        // accumulate instead of overwriting each other at the old origin.
        if (!state.isScrollInProgress || (target.element > state.value) != forward) {
            target.element = state.value.toFloat()
        }
        // Converts dp to pixels, e.g. 40dp at density 2 adds 80px.
        target.element = (target.element + wheel.y * density)
            .coerceIn(0f, state.maxValue.toFloat())
        scope.launch { animateWheelTarget(state, target) }
    }
}
