// Stand-in for OneConfig's drag reorder (the maker's library, not served): an item dragged along
// the list's axis follows the pointer; each time it passes half its own size past a neighbour,
// onMove(from, to) moves it one place, and letting go calls onDragEnd.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced

class ReorderState internal constructor(val orientation: Orientation) {
    internal var onMove: (Int, Int) -> Unit = { _, _ -> }
    internal var onDragEnd: () -> Unit = {}

    /** The key of the item being dragged, or null. */
    var draggingKey: Any? by mutableStateOf(null)
        private set

    val isDragging: Boolean get() = draggingKey != null

    /** How far the dragged item sits from its current place, along the axis. */
    internal var offset by mutableFloatStateOf(0f)
    private var index = 0
    internal val extents = HashMap<Any, Int>()

    internal fun start(key: Any, at: Int) {
        draggingKey = key
        index = at
        offset = 0f
    }

    internal fun drag(delta: Offset) {
        val key = draggingKey ?: return
        offset += if (orientation == Orientation.Vertical) delta.y else delta.x
        val step = (extents[key] ?: return).toFloat().coerceAtLeast(1f)
        if (offset > step / 2) {
            onMove(index, index + 1); index++; offset -= step
        } else if (offset < -step / 2 && index > 0) {
            onMove(index, index - 1); index--; offset += step
        }
    }

    internal fun end() {
        if (draggingKey == null) return
        draggingKey = null
        offset = 0f
        onDragEnd()
    }
}

@Composable
fun rememberReorderState(orientation: Orientation, onMove: (Int, Int) -> Unit, onDragEnd: () -> Unit): ReorderState {
    val state = remember(orientation) { ReorderState(orientation) }
    val move by rememberUpdatedState(onMove)
    val end by rememberUpdatedState(onDragEnd)
    state.onMove = { from, to -> move(from, to) }
    state.onDragEnd = { end() }
    return state
}

/** Makes the item [key] at [index] draggable within [state]'s list. */
fun Modifier.reorderItem(state: ReorderState, key: Any, index: Int): Modifier = composed {
    // The gesture outlives the moves it makes, so it reads the item's latest index.
    val at by rememberUpdatedState(index)
    onPlaced { state.extents[key] = if (state.orientation == Orientation.Vertical) it.size.height else it.size.width }
        .pointerInput(state, key) {
            detectDragGestures(
                onDragStart = { state.start(key, at) },
                onDragEnd = state::end,
                onDragCancel = state::end,
            ) { change, delta ->
                change.consume()
                state.drag(delta)
            }
        }
        .graphicsLayer {
            if (state.draggingKey == key) {
                if (state.orientation == Orientation.Vertical) translationY = state.offset else translationX = state.offset
            }
        }
}
