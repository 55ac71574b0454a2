// Stand-in for OneConfig's lazy-grid drag reorder (the maker's library, not served): on the
// container (reorderContainer) a press that doesn't move clicks the item under it (onClick with its
// key); one that drags an item whose drop range isn't empty lifts it: its copy (reorderOverlay)
// follows the pointer, each item it passes over within the range takes its place (onMove(from, to)),
// the list scrolls while the pointer is near an end (reorderAutoScroll, at most maxScrollSpeed a
// second), and letting go calls onDragEnd.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round
import androidx.compose.ui.zIndex

class GridReorderState internal constructor(
    private val slots: () -> List<Pair<Any, Rect>>,
    private val firstIndex: () -> Int,
    internal val scrollBy: (Float) -> Float,
    internal val vertical: Boolean,
) {
    internal var onMove: (Int, Int) -> Unit = { _, _ -> }
    internal var onDragEnd: () -> Unit = {}
    internal var dropRange: (Int) -> IntRange = { IntRange.EMPTY }
    internal var onClick: (Any) -> Unit = {}
    internal var maxSpeed = 0f

    /** The key of the item being dragged (drawn by the overlay), or null. */
    var overlayKey: Any? by mutableStateOf(null)
        private set
    internal var pointer by mutableStateOf(Offset.Zero)
    internal var grab = Offset.Zero
    internal var size = Size.Zero
    internal var viewport = Size.Zero
    private var index = -1

    internal fun slotAt(at: Offset): Pair<Int, Pair<Any, Rect>>? {
        val shown = slots()
        val i = shown.indexOfFirst { it.second.contains(at) }
        return if (i < 0) null else (firstIndex() + i) to shown[i]
    }

    internal fun lift(at: Offset): Boolean {
        val (i, slot) = slotAt(at) ?: return false
        if (dropRange(i).isEmpty()) return false
        index = i
        grab = at - slot.second.topLeft
        size = slot.second.size
        pointer = at
        overlayKey = slot.first
        return true
    }

    internal fun moveTo(at: Offset) {
        pointer = at
        val target = slotAt(at)?.first ?: return
        if (target != index && target in dropRange(index)) {
            onMove(index, target)
            index = target
        }
    }

    internal fun drop() {
        if (overlayKey == null) return
        cancel()
        onDragEnd()
    }

    /** Ends a drag without reporting it. */
    fun cancel() {
        overlayKey = null
        index = -1
    }
}

@Composable
private fun rememberReorder(
    key: Any,
    onMove: (Int, Int) -> Unit,
    onDragEnd: () -> Unit,
    dropRange: (Int) -> IntRange,
    onClick: (Any) -> Unit,
    maxScrollSpeed: Dp,
    create: () -> GridReorderState,
): GridReorderState {
    val state = remember(key) { create() }
    state.onMove = onMove
    state.onDragEnd = onDragEnd
    state.dropRange = dropRange
    state.onClick = onClick
    state.maxSpeed = with(LocalDensity.current) { maxScrollSpeed.toPx() }
    return state
}

@Composable
fun rememberGridReorderState(
    state: LazyGridState,
    onMove: (Int, Int) -> Unit,
    onDragEnd: () -> Unit = {},
    dropRange: (Int) -> IntRange = { IntRange.EMPTY },
    onClick: (Any) -> Unit = {},
    handle: Any? = null,
    maxScrollSpeed: Dp = Dp(1200f),
    requireLongPress: Boolean = false,
): GridReorderState = rememberReorder(state, onMove, onDragEnd, dropRange, onClick, maxScrollSpeed) {
    GridReorderState(
        { state.layoutInfo.visibleItemsInfo.map { it.key to Rect(Offset(it.offset.x.toFloat(), it.offset.y.toFloat()), Size(it.size.width.toFloat(), it.size.height.toFloat())) } },
        { state.layoutInfo.visibleItemsInfo.firstOrNull()?.index ?: 0 },
        { state.dispatchRawDelta(it) },
        true,
    )
}

@Composable
fun rememberGridReorderState(
    state: LazyListState,
    onMove: (Int, Int) -> Unit,
    onDragEnd: () -> Unit = {},
    dropRange: (Int) -> IntRange = { IntRange.EMPTY },
    onClick: (Any) -> Unit = {},
    axis: Boolean = true,
    reverseLayout: Boolean = false,
    handle: Any? = null,
    maxScrollSpeed: Dp = Dp(1200f),
    requireLongPress: Boolean = false,
): GridReorderState = rememberReorder(state, onMove, onDragEnd, dropRange, onClick, maxScrollSpeed) {
    // axis: the list runs vertically.
    GridReorderState(
        {
            state.layoutInfo.visibleItemsInfo.map {
                val start = it.offset.toFloat()
                val across = if (axis) state.layoutInfo.viewportSize.width else state.layoutInfo.viewportSize.height
                it.key to if (axis) Rect(0f, start, across.toFloat(), start + it.size) else Rect(start, 0f, start + it.size, across.toFloat())
            }
        },
        { state.layoutInfo.visibleItemsInfo.firstOrNull()?.index ?: 0 },
        { state.dispatchRawDelta(it) },
        axis,
    )
}

/** The container of the reorderable items: takes the presses, clicks and drags. */
fun Modifier.reorderContainer(state: GridReorderState): Modifier =
    layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        state.viewport = Size(placeable.width.toFloat(), placeable.height.toFloat())
        layout(placeable.width, placeable.height) { placeable.place(0, 0) }
    }.pointerInput(state) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            var lifted = false
            val slop = awaitTouchSlopOrCancellation(down.id) { change, _ ->
                if (state.lift(down.position)) {
                    lifted = true
                    change.consume()
                }
            }
            if (slop == null) {
                // No drag: a click on the item under the press.
                if (!down.isConsumed) state.slotAt(down.position)?.let { state.onClick(it.second.first) }
            } else if (lifted) {
                drag(slop.id) { change ->
                    state.moveTo(change.position)
                    change.consume()
                }
                state.drop()
            }
        }
    }

/** The dragged item's copy: at the pointer, the size of the item it lifts, over the others. */
fun Modifier.reorderOverlay(state: GridReorderState): Modifier =
    zIndex(1f).layout { measurable, _ ->
        val placeable = measurable.measure(Constraints.fixed(state.size.width.toInt().coerceAtLeast(0), state.size.height.toInt().coerceAtLeast(0)))
        layout(placeable.width, placeable.height) { placeable.place((state.pointer - state.grab).round()) }
    }

/** Scrolls the list while a dragged item is held near its start or end. */
fun Modifier.reorderAutoScroll(state: GridReorderState): Modifier = composed {
    LaunchedEffect(state) {
        var last = 0L
        while (true) {
            withFrameNanos { now ->
                val seconds = if (last == 0L) 0f else (now - last) / 1e9f
                last = now
                if (state.overlayKey != null) {
                    val along = if (state.vertical) state.pointer.y else state.pointer.x
                    val extent = if (state.vertical) state.viewport.height else state.viewport.width
                    val edge = extent / 8f
                    val push = when {
                        along < edge -> -(edge - along) / edge
                        along > extent - edge -> (along - (extent - edge)) / edge
                        else -> 0f
                    }
                    if (push != 0f) {
                        state.scrollBy(push.coerceIn(-1f, 1f) * state.maxSpeed * seconds)
                        state.moveTo(state.pointer)
                    }
                }
            }
        }
    }
    this
}
