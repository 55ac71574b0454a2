package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import kotlinx.coroutines.launch
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion

private const val DOUBLE_CLICK_MS = 350L

/**
 * Drag source for a pack: a primary press that travels more than [DRAG_THRESHOLD] starts a
 * drag with the payload resolved at that moment, and releasing it drops. A press released
 * without dragging is reported as a click, using the keyboard modifiers held at press time.
 */
internal fun Modifier.packGesture(
    drag: PackDragState,
    key: Any,
    payload: () -> PackDragPayload?,
    onClick: (PackClick) -> Unit,
    onDrop: () -> Unit,
): Modifier = composed {
    val surfaceCoords = remember { GestureHolder() }
    val payloadRef = rememberUpdatedState(payload)
    val clickRef = rememberUpdatedState(onClick)
    val dropRef = rememberUpdatedState(onDrop)
    val positioned = remember(surfaceCoords) {
        { coords: LayoutCoordinates -> surfaceCoords.coordinates = coords }
    }
    // Callbacks are read through the updated refs, so the handler and any gesture in progress
    // survive recomposition.
    val handler = remember(dropRef, surfaceCoords, clickRef, payloadRef, drag) {
        PointerInputEventHandler {
            awaitEachGesture {
                var dragging = false
                try {
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Main)
                    // Only unconsumed primary-button presses start a gesture.
                    if (down.isConsumed || !currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
                    val pressMods = currentEvent.keyboardModifiers
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Main)
                        // Losing the pressed pointer ends the gesture, and the finally block
                        // cancels any drag.
                        val change = event.changes.find { it.id == down.id } ?: break
                        // Ignore scroll frames but keep the gesture alive.
                        if (event.type == PointerEventType.Scroll) continue
                        if (!change.pressed) {
                            // Button released: finish the drag, or report a click.
                            if (dragging) {
                                change.consume()
                                // Cleared before the drop callback so the finally block does not
                                // also cancel a completed drop.
                                dragging = false
                                dropRef.value()
                            } else if (!change.isConsumed) {
                                val now = System.currentTimeMillis()
                                // The last click time lives in this element's remembered holder,
                                // so only two clicks on the same element within 350 ms make a
                                // double.
                                val isDouble = now - surfaceCoords.lastClick < DOUBLE_CLICK_MS
                                // After a double click the stored time resets to 0, so a third
                                // quick click counts as single: clicks at 1000, 1200 and 1400 ms
                                // give single, double, single.
                                surfaceCoords.lastClick = if (isDouble) 0L else now
                                clickRef.value(PackClick(pressMods.toggles(), pressMods.isShiftPressed, isDouble))
                            }
                            break
                        }
                        // Until the element has coordinates, moves are skipped, so a drag cannot
                        // start.
                        val coords = surfaceCoords.coordinates ?: continue
                        if (!coords.isAttached) continue
                        // Drag positions are in root coordinates so they stay comparable while the
                        // source element moves.
                        val now = coords.localToRoot(change.position)
                        if (!dragging) {
                            if ((change.position - down.position).getDistance() <= DRAG_THRESHOLD.toPx()) continue
                            // Resolve the payload when the drag starts, not on the press.
                            val grab = payloadRef.value() ?: break
                            dragging = true
                            val size = coords.size
                            val floatSize = Offset(size.width.toFloat(), size.height.toFloat())
                            drag.start(
                                grab,
                                at = coords.localToRoot(down.position),
                                card = Rect(coords.localToRoot(Offset.Zero), coords.localToRoot(floatSize)),
                            )
                            drag.move(now)
                        } else {
                            drag.move(now)
                        }
                        // Consuming every move once past the press keeps other handlers from
                        // acting on this drag.
                        change.consume()
                    }
                } finally {
                    // A gesture that ends mid-drag without a drop cancels the drag.
                    if (dragging && drag.active) drag.cancel()
                }
            }
        }
    }
    // Changing drag or key restarts pointer input, ending a gesture in progress.
    onGloballyPositioned(positioned).pointerInput(drag, key, handler)
}

private val DRAG_THRESHOLD = 4.dp

/** Collapses the element to zero height while keeping its measured width. */
internal fun Modifier.collapsedWhen(collapsed: Boolean): Modifier =
    if (!collapsed) this else layout { measurable, constraints ->
        val p = measurable.measure(constraints)
        layout(p.width, 0) { p.place(0, 0) }
    }

// Springs the element from its previous placement to a new one instead of jumping. With
// `snap` or reduced motion it moves straight to the new placement.
internal fun Modifier.animatePlacement(snap: Boolean): Modifier = composed {
    val scope = rememberCoroutineScope()
    val holder = remember { PlacementHolder() }
    val target = remember { mutableStateOf(IntOffset.Zero) }
    val snapRef = rememberUpdatedState(snap)
    val placed = remember { { coords: LayoutCoordinates -> target.value = coords.positionInParent().round() } }
    val offset: Density.() -> IntOffset = remember(holder, snapRef, scope) { {
        // Created at the current target, so it has no distance to slide at first.
        val anim = holder.anim ?: Animatable(target.value, IntOffset.VectorConverter).also { holder.anim = it }
        // Start a new animation only when the placement target changed.
        if (anim.targetValue != target.value) {
            val to = target.value
            when {
                snapRef.value -> scope.launch { anim.snapTo(to) }
                // Reduced motion: jump without sliding.
                Motion.reduced -> scope.launch { anim.snapTo(to) }
                else -> scope.launch { anim.animateTo(to, spring(stiffness = 400f, visibilityThreshold = IntOffset.VisibilityThreshold)) }
            }
        }
        // While snapping or under reduced motion the element sits at its placed position.
        if (snapRef.value || Motion.reduced) IntOffset.Zero else anim.value - target.value
    } }
    onPlaced(placed).offset(offset)
}

/** Ctrl or Meta held marks a toggling click. */
private fun PointerKeyboardModifiers.toggles() = isCtrlPressed || isMetaPressed
