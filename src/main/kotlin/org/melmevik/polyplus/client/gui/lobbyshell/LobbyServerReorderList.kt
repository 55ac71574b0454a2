@file:JvmName("LobbyServerReorderList")

package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.zIndex
import kotlinx.coroutines.isActive
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.ReorderState
import org.melmevik.polyplus.client.gui.awaitReorderSlop
import org.melmevik.polyplus.client.gui.followReorderDrag
import org.melmevik.polyplus.client.gui.pastTouchSlop

internal val AutoScrollZone = 40.dp

/** Depth past the edge zone at which auto-scroll reaches full speed; speed grows with the square of the depth. */
internal val AutoScrollRamp = 240.dp
internal val AutoScrollMaxSpeed = 2400.dp

/** Scale of the floating overlay while a row is being dragged. */
private const val LIFT_SCALE = 1.04f
internal val SettleSpec = spring<Offset>(dampingRatio = 1f, stiffness = 400f, visibilityThreshold = Offset(0.5f, 0.5f))

/**
 * Scrolls the server list while a row drag hovers near either edge of the viewport. The pointer's y is observed by a
 * non-consuming Initial-pass watcher, so the drag handling itself is not disturbed.
 */
@Composable
fun Modifier.reorderAutoScroll(reorder: ReorderState, list: LazyListState): Modifier {
    // Plain holder: written by the pointer watcher, read every frame by the scroll loop.
    val pointer = remember { EdgePointer() }
    val density = LocalDensity.current
    val dragging = reorder.isDragging
    // Restarts whenever dragging toggles, so origin is read from the pointer position at the
    // drag's start.
    LaunchedEffect(dragging, list, density) {
        if (!dragging) return@LaunchedEffect
        // The y where the drag started; scrolling only engages once the pointer moves past it towards an edge.
        val origin = pointer.y ?: return@LaunchedEffect
        val zone = with(density) { AutoScrollZone.toPx() }
        val rampDistance = with(density) { AutoScrollRamp.toPx() }
        val maxSpeed = with(density) { AutoScrollMaxSpeed.toPx() }
        // The first frame only sets the baseline, so the first step's dt is a real frame interval.
        var lastFrame = withFrameNanos { it }
        while (isActive) {
            val frame = withFrameNanos { it }
            // Clamp dt so a long frame doesn't cause a sudden jump.
            val seconds = ((frame - lastFrame) / 1_000_000_000f).coerceAtMost(1f / 30f)
            lastFrame = frame
            // Until the watcher has seen a pointer event there is no y, and the frame is skipped.
            val y = pointer.y ?: continue
            // If the drag starts inside an edge zone, the edge threshold becomes the start y, so
            // scrolling waits until the pointer moves further towards that edge. With zone 40px
            // and origin 20px, the pointer must go above 20px; at y 10 the depth is 10.
            val beforeTop = min(zone, origin) - y
            // Mirror of the top case. The bottom threshold is the later of the zone's start and
            // the drag origin, measured against the last observed viewport height.
            val pastBottom = y - max(pointer.height - zone, origin)
            val depth = when {
                // An edge only counts while the list can still scroll that way, so hovering at the
                // end of the list produces no delta.
                beforeTop > 0f && list.canScrollBackward -> -beforeTop
                pastBottom > 0f && list.canScrollForward -> pastBottom
                else -> 0f
            }
            // Quadratic ramp up to the max speed.
            val ramp = (depth / rampDistance).coerceIn(-1f, 1f)
            // Squaring keeps the sign while easing in. With ramp distance 240px, depth 120px gives
            // ramp 0.5 and a quarter of max speed: 2400px/s at density 1 makes 600px/s, or 10px in
            // a 60fps frame.
            if (depth != 0f) list.dispatchRawDelta(ramp * abs(ramp) * maxSpeed * seconds)
        }
    }
    return onSizeChanged { pointer.height = it.height }.pointerInput(pointer) {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees events before the rows handle them; nothing is consumed
                // here.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Viewport-relative cursor y; events without changes keep the last known value.
                event.changes.firstOrNull()?.let { pointer.y = it.position.y }
            }
        }
    }
}

@Composable
internal fun rememberServerReorder(
    lobby: LobbyShell,
    shown: List<ServerEntry>,
    enabled: Boolean,
    viewport: ReorderViewport,
): ServerReorderState {
    val scope = rememberCoroutineScope()
    // The state is remembered only per viewport and scope, so its lambdas read these holders to
    // see the latest values.
    val currentShown by rememberUpdatedState(shown)
    val currentEnabled by rememberUpdatedState(enabled)
    val currentDensity by rememberUpdatedState(LocalDensity.current)
    val state = remember(viewport, scope) {
        ServerReorderState(
            viewport,
            scope,
            { currentShown },
            { currentEnabled },
            { entry, target -> lobby.servers.moveTo(entry, target) },
            { entry -> lobby.select(entry.data) },
            { currentDensity },
        )
    }
    // Disabling reordering drops any drag in progress.
    LaunchedEffect(state, enabled) {
        if (!enabled) state.cancel()
    }
    return state
}

/**
 * Drives reordering of the lobby server list: a primary press on a draggable row starts a drag once it clears the
 * touch slop. A press that catches a row still settling from a previous drop grabs it immediately, and if it is
 * released without moving past the slop or auto-scrolling, it counts as a click on that entry.
 */
internal fun Modifier.serverReorderContainer(state: ServerReorderState): Modifier =
    pointerInput(state) {
        awaitEachGesture {
            // Initial pass with requireUnconsumed false lets the container see presses that rows
            // would otherwise consume.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // Primary button only.
            if (!currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
            val key = state.draggableKeyAt(down.position) ?: return@awaitEachGesture
            // Pressing on a settling row grabs it right away, without waiting for the slop.
            val caught = state.isOverSettlingItem(down.position)
            // Taken before onDragStart so a click goes to the row caught at the press.
            val caughtEntry = if (caught) state.settlingEntry() else null
            val start = if (caught) {
                down.consume()
                down.position
            } else awaitReorderSlop(down.id, down.position, PointerEventPass.Initial, true) ?: return@awaitEachGesture
            if (!state.onDragStart(key)) return@awaitEachGesture
            // Feed the movement the slop detection swallowed.
            state.onDrag(start - down.position)
            // Stays a click only while the pointer stays within the touch slop and nothing scrolls.
            var click = caught
            try {
                followReorderDrag(down.id, start, PointerEventPass.Initial) { delta, pos, scroll ->
                    if (scroll || pastTouchSlop(down.position, pos)) click = false
                    state.onDrag(delta)
                }
            } finally {
                // Runs even when the gesture is cancelled, so a drag is never left open.
                state.onDragEnd()
            }
            // caughtEntry is null unless the press caught a settling row.
            if (click) caughtEntry?.let { state.onClick(it) }
        }
    }.onPlaced { state.containerCoordinates = it }

/** Tags a server row for hit-testing and hides it while its overlay is shown. */
internal fun Modifier.serverReorderItem(state: ServerReorderState, key: Any): Modifier = onPlaced { state.itemCoordinates[key] = it }
    .graphicsLayer { alpha = if (state.overlayKey == key) 0f else 1f }

/** The dragged row's floating overlay: positioned at the state's overlay offset, sized to the grabbed row, and scaled
 *  up while dragging. */
@Composable
internal fun Modifier.serverReorderOverlay(state: ServerReorderState): Modifier {
    val density = LocalDensity.current
    val width = with(density) { state.overlaySize.width.toDp() }
    val height = with(density) { state.overlaySize.height.toDp() }
    val scale by animateFloatAsState(
        targetValue = if (state.draggingKey != null) LIFT_SCALE else 1f,
        animationSpec = Motion.spec(spring()),
    )
    // Draws the overlay above the rows it floats over.
    return zIndex(1f)
        .offset { state.overlayOffset.round() }
        .size(width, height)
        .graphicsLayer { scaleX = scale; scaleY = scale }
}

/**
 * Plain fields rather than snapshot state, so per-event writes cause no recomposition.
 */
private class EdgePointer { var y: Float? = null; var height = 0 }

/** Area of the intersection of two rects, or 0 when they don't overlap. */
internal fun Rect.overlap(other: Rect): Float {
    val dx = minOf(right, other.right) - maxOf(left, other.left)
    val dy = minOf(bottom, other.bottom) - maxOf(top, other.top)
    // Touching or disjoint rects give 0; (0,0,10,10) and (5,5,20,20) overlap by 5×5 = 25.
    return if (dx > 0 && dy > 0) dx * dy else 0f
}

private fun IntOffset.toOffset() = Offset(x.toFloat(), y.toFloat())
private fun IntSize.toSize() = Size(width.toFloat(), height.toFloat())
