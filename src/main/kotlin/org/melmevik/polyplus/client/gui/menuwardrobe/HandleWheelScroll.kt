package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Captures mouse wheel events on an [AwaitPointerEventScope] and routes them to [scroll],
 * [step] per notch, animated via [scope]. Handled events are consumed.
 */
internal suspend fun AwaitPointerEventScope.handleWheelScroll(
    scope: CoroutineScope,
    scroll: ScrollState,
    step: Float,
) {
    while (true) {
        // Initial pass: see the wheel event before other handlers do.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type != PointerEventType.Scroll) continue
        // Events without changes are skipped.
        val change = event.changes.firstOrNull() ?: continue
        val delta = change.scrollDelta
        // Use whichever axis dominates.
        val amount = if (abs(delta.x) > abs(delta.y)) delta.x else delta.y
        // 150 scroll-delta units count as one notch.
        val notches = amount / 150f
        // Launched, not awaited, so the loop keeps receiving wheel events during the animation.
        // Example: delta 300 with step 40 scrolls 2 × 40 = 80.
        scope.launch { scroll.animateScrollBy(notches * step) }
        // Consuming in the Initial pass keeps later handlers from scrolling on this event too.
        change.consume()
    }
}
