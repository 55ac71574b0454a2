@file:JvmName("ReorderKt")

package org.melmevik.polyplus.client.gui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import kotlin.math.abs

/** How much vertical scroll must accumulate before a scroll counts as a lift. */
private const val SCROLL_LIFT_THRESHOLD = 1f

/** True once [to] has moved further from [from] than the touch slop. */
internal fun AwaitPointerEventScope.pastTouchSlop(from: Offset, to: Offset): Boolean =
    (to - from).getDistance() > viewConfiguration.touchSlop

/**
 * Awaits the [pointer]'s motion until it moves from [origin] past the touch slop, returning the
 * position that crossed it, or returns null once the pointer is gone or released. With
 * [liftOnScroll], accumulated vertical scroll reaching [SCROLL_LIFT_THRESHOLD] lifts as well.
 * The crossing change is consumed unless it came from a scroll.
 */
internal suspend fun AwaitPointerEventScope.awaitReorderSlop(
    pointer: PointerId,
    origin: Offset,
    pass: PointerEventPass,
    liftOnScroll: Boolean = false,
): Offset? {
    var scrollAccumulated = 0f
    while (true) {
        val event = awaitPointerEvent(pass)
        val change = event.changes.firstOrNull { it.id == pointer } ?: return null
        if (!change.pressed) return null
        val position = change.position
        val isScroll = event.type == PointerEventType.Scroll
        // abs makes both scroll directions count: deltas of -0.5 then 0.5 sum to 1 and lift.
        if (isScroll) scrollAccumulated += abs(change.scrollDelta.y)
        // Slop is measured from origin, not the last position, so slow movement still adds up.
        if ((liftOnScroll && scrollAccumulated >= SCROLL_LIFT_THRESHOLD) || pastTouchSlop(origin, position)) {
            // Scroll changes stay unconsumed so other handlers can still receive them.
            if (!isScroll) change.consume()
            return position
        }
    }
}

/**
 * Once a drag has lifted, calls [onMove] with the delta since the previous position (starting at
 * [from]), the current position and whether the event was a scroll, until the [pointer] is gone
 * or released. Non-scroll changes are consumed.
 */
internal suspend fun AwaitPointerEventScope.followReorderDrag(
    pointer: PointerId,
    from: Offset,
    pass: PointerEventPass,
    onMove: (delta: Offset, position: Offset, isScroll: Boolean) -> Unit,
) {
    var previous = from
    while (true) {
        val event = awaitPointerEvent(pass)
        val change = event.changes.firstOrNull { it.id == pointer } ?: return
        val isScroll = event.type == PointerEventType.Scroll
        // Consumed before the pressed check, so the release that ends the drag is consumed too.
        if (!isScroll) change.consume()
        if (!change.pressed) return
        val position = change.position
        // Delta is per event: positions 5 then 12 from a start of 0 give deltas 5 and 7.
        onMove(position - previous, position, isScroll)
        previous = position
    }
}
