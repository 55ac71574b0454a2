/*
 * Drives drag-to-reorder of server entries in a scrolling list. A drag may start only on a SAVED
 * entry. A floating overlay then follows the pointer while a per-frame loop moves the dragged
 * entry into whichever slot it covers most and auto-scrolls near the viewport edges. During the
 * drag a local copy of the order shadows source(). On release the new position, counted among
 * SAVED entries only, goes to commit, and the overlay animates from the drop point onto its slot.
 * Calls run onDragStart, then any number of onDrag, then onDragEnd or cancel.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.withItemMoved

internal class ServerReorderState(
    private val viewport: ReorderViewport,
    private val scope: CoroutineScope,
    private val source: () -> List<ServerEntry>,
    private val enabled: () -> Boolean,
    private val commit: (ServerEntry, Int) -> Unit,
    internal val onClick: (ServerEntry) -> Unit,
    private val density: () -> Density,
) {

    /**
     * Non-null only between onDragStart and onDragEnd or cancel, so entries shows moves before
     * they are committed.
     */
    private var dragOrder: List<ServerEntry>? by mutableStateOf(null)

    var draggingKey: Any? by mutableStateOf(null)
        private set
    var overlayKey: Any? by mutableStateOf(null)
        private set
    var overlaySize: IntSize by mutableStateOf(IntSize.Zero)
        private set
    /**
     * Position of the dragged entry within dragOrder, or -1 when idle; settleOnHoveredItem
     * advances it after each move.
     */
    private var draggingIndex: Int by mutableIntStateOf(-1)
    /**
     * While dragging, the overlay's top-left is initialOffset plus dragDelta, the sum of all
     * pointer deltas since the start.
     */
    private var initialOffset: Offset by mutableStateOf(Offset.Zero)
    private var dragDelta: Offset by mutableStateOf(Offset.Zero)

    /**
     * Offset relative to the tracked slot during the settle animation; it animates to zero so the
     * overlay lands exactly on its slot.
     */
    private val settleOffset = Animatable(Offset.Zero, Offset.VectorConverter)
    private var settling: Boolean by mutableStateOf(false)

    /**
     * Plain fields rather than state, because they are only read and written inside trackSlot and
     * do not need to trigger recomposition.
     */
    private var slot: Offset = Offset.Zero
    private var referenceKey: Any? = null
    private var referenceOffset: Offset = Offset.Zero

    private var settle: Job? = null
    private var dragLoop: Job? = null

    internal var containerCoordinates: LayoutCoordinates? = null
    internal val itemCoordinates = mutableMapOf<Any, LayoutCoordinates>()

    val entries: List<ServerEntry> get() = dragOrder ?: source()

    val overlayEntry: ServerEntry?
        get() {
            val key = overlayKey ?: return null
            return entries.find { it.key == key }
        }

    val overlayOffset: Offset
        get() = if (settling) trackSlot() + settleOffset.value else initialOffset + dragDelta

    /**
     * The range runs from the first to the last SAVED entry, so a drag stays inside that span. For
     * kinds [other, SAVED, SAVED, other, SAVED] this gives 1..4. It is null when disabled or when
     * the index is not SAVED.
     */
    private fun dragBounds(index: Int): IntRange? {
        if (!enabled()) return null
        val order = entries
        if (order.getOrNull(index)?.kind != ServerKind.SAVED) return null
        return order.indexOfFirst { it.kind == ServerKind.SAVED }..order.indexOfLast { it.kind == ServerKind.SAVED }
    }

    // Follows the overlay's own slot; when that slot is out of view, shifts by how far a reference slot moved.
    private fun trackSlot(): Offset {
        val slots = viewport.slots()
        val own = slots.find { it.key == overlayKey }
        when {
            own != null -> slot = own.offset
            else -> {
                val reference = slots.find { it.key == referenceKey }
                if (reference != null) slot += reference.offset - referenceOffset
            }
        }
        // The middle laid-out slot becomes the reference for the next call, so later scrolling can
        // be followed even after the own slot leaves the layout.
        val anchor = slots.getOrNull(slots.size / 2)
        referenceKey = anchor?.key
        referenceOffset = anchor?.offset ?: Offset.Zero
        return slot
    }

    private fun slotAt(index: Int): ReorderSlot? = viewport.slots().find { it.index == index }

    /**
     * Uses the item's actual laid-out box relative to the container. It falls back to the
     * viewport's bounds when either coordinates object is missing or detached.
     */
    private fun drawnBounds(info: ReorderSlot): Rect {
        val own = containerCoordinates ?: return info.bounds
        val coordinates = itemCoordinates[info.key] ?: return info.bounds
        if (!coordinates.isAttached || !own.isAttached) return info.bounds
        return own.localBoundingBoxOf(coordinates, false)
    }

    /**
     * While settling, the animated overlay can be hit, so a new drag can grab it in mid-flight.
     */
    internal fun isOverSettlingItem(position: Offset): Boolean =
        settling && Rect(overlayOffset, overlaySize.toSize()).contains(position)

    internal fun settlingEntry(): ServerEntry? = if (settling) overlayEntry else null

    internal fun draggableKeyAt(position: Offset): Any? {
        if (!enabled()) return null
        if (isOverSettlingItem(position)) return overlayKey
        // Prunes detached items so lookups in drawnBounds never use stale coordinates.
        itemCoordinates.values.removeAll { !it.isAttached }
        // findLast makes the later slot win where drawn boxes overlap.
        val info = viewport.slots().findLast { drawnBounds(it).contains(position) } ?: return null
        return info.key.takeIf { dragBounds(info.index) != null }
    }

    internal fun onDragStart(key: Any): Boolean {
        val info = viewport.slots().find { it.key == key } ?: return false
        if (dragBounds(info.index) == null) return false
        // Grabbing the settling overlay starts from its current animated position, so it does not
        // jump back to its slot.
        val from = if (settling && overlayKey == key) overlayOffset else drawnBounds(info).topLeft
        settle?.cancel()
        settling = false
        dragOrder = source()
        draggingKey = key
        overlayKey = key
        overlaySize = info.size
        draggingIndex = info.index
        initialOffset = from
        dragDelta = Offset.Zero
        // Seeds slot and the reference before the loop's first frame.
        trackSlot()
        // The loop ends on its own once stop() clears draggingKey.
        dragLoop = scope.launch { dragLoop() }
        return true
    }

    internal fun onDrag(delta: Offset) {
        if (draggingKey != null) dragDelta += delta
    }

    internal fun onDragEnd() {
        val key = draggingKey ?: return
        // Applies a final move for the release position before the index is read.
        settleOnHoveredItem()

        val committedIndex = draggingIndex
        val exit = overlayOffset
        val current = slotAt(committedIndex)
        // The settle animation starts at the drop point, expressed relative to the slot. If the
        // slot is not laid out, the tracked slot is used instead.
        val startOffset = exit - (current?.offset ?: trackSlot())
        val order = dragOrder
        stop()
        dragOrder = null
        if (order != null) {
            val entry = order.getOrNull(committedIndex)
            if (entry != null) {
                // The commit index counts only SAVED entries before the dragged one; for [other,
                // SAVED, SAVED] with committedIndex 2 it is 1.
                commit(entry, order.subList(0, committedIndex).count { it.kind == ServerKind.SAVED })
            }
        }
        settling = true
        // UNDISPATCHED runs snapTo at once in the caller, so the overlay is already offset before
        // the next frame.
        settle = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            settleOffset.snapTo(startOffset)
            settleOffset.animateTo(Offset.Zero, Motion.spec(SettleSpec))
            settling = false
            if (overlayKey == key) overlayKey = null
        }
    }

    /**
     * Drops the drag with no commit and no settle animation; the overlay vanishes at once.
     */
    internal fun cancel() {
        if (draggingKey == null) return
        stop()
        dragOrder = null
        overlayKey = null
    }

    /**
     * Shared teardown that leaves overlayKey set, so onDragEnd can still animate that entry.
     */
    private fun stop() {
        dragLoop?.cancel()
        dragLoop = null
        draggingKey = null
        draggingIndex = -1
        dragDelta = Offset.Zero
    }

    private fun settleOnHoveredItem() {
        if (draggingKey == null) return
        val bounds = dragBounds(draggingIndex) ?: return
        val dragged = slotAt(draggingIndex)
        val current = Rect(overlayOffset, overlaySize.toSize())
        val eligible = viewport.slots().filter { it.index in bounds }
        var best: ReorderSlot? = null
        // The baseline is the overlap with the dragged entry's own slot, so a neighbour must cover
        // strictly more of the overlay to win.
        var bestArea = dragged?.let { current.overlap(it.bounds) } ?: 0f
        for (candidate in eligible) {
            if (candidate.index == draggingIndex) continue
            val overlap = current.overlap(candidate.bounds)
            if (overlap > bestArea) {
                best = candidate
                bestArea = overlap
            }
        }
        // Nothing overlaps: fall back to the nearest slot if it is closer than the dragged one.
        if (best == null && bestArea == 0f) {
            val draggedDistance = dragged?.let { current.distance(it) } ?: Float.POSITIVE_INFINITY
            best = eligible.minByOrNull { current.distance(it) }?.takeIf { current.distance(it) < draggedDistance }
        }
        val target = best ?: return
        val first = viewport.firstIndex
        val insertion = minOf(draggingIndex, target.index)
        // When the moved span covers the first visible index, the current first index and offset
        // go to keepScroll before the order changes.
        if (first in insertion..maxOf(draggingIndex, target.index) && insertion <= first) {
            viewport.keepScroll(first, viewport.firstOffset)
        }
        // withItemMoved returns the reordered list, which replaces dragOrder; the dragged index
        // then follows the target.
        dragOrder?.withItemMoved(draggingIndex, target.index)?.let { dragOrder = it }
        draggingIndex = target.index
    }

    private suspend fun dragLoop() {
        // The first frame only sets a time baseline, so the first scroll step uses a real frame
        // gap.
        var lastFrame = withFrameNanos { it }
        while (scope.isActive && draggingKey != null) {
            val frameNanos = withFrameNanos { it }
            // Frame time in seconds, capped at 1/30 so a stalled frame cannot cause a large jump;
            // for example, a 100 ms gap yields 0.0333.
            val delta = ((frameNanos - lastFrame) / 1e9f).coerceAtMost(1f / 30f)
            lastFrame = frameNanos

            trackSlot()
            settleOnHoveredItem()

            val top = overlayOffset.y
            val bottom = top + overlaySize.height
            val start = viewport.viewportStart
            val end = viewport.viewportEnd
            val bounds = dragBounds(draggingIndex)

            val visible = viewport.slots().filter { it.offset.y >= start && it.offset.y + it.size.height <= end }
            // Scrolling toward an edge is allowed only while drag-range entries lie beyond the
            // fully visible slots; with none fully visible, both directions are allowed.
            val canUp = bounds != null && (visible.isEmpty() || bounds.first < visible.first().index)
            val canDown = bounds != null && (visible.isEmpty() || bounds.last > visible.last().index)

            val (zone, ramp, maximum) = with(density()) {
                Triple(AutoScrollZone.toPx(), AutoScrollRamp.toPx(), AutoScrollMaxSpeed.toPx())
            }

            // Auto-scroll speed grows with how far the overlay reaches into the edge zone.
            val topGap = minOf(start + zone, initialOffset.y) - top
            // Measuring from the initial position as well means an item picked up inside a zone
            // must move further toward the edge before scrolling starts.
            val bottomGap = bottom - maxOf(end - zone, initialOffset.y + overlaySize.height)
            val intrusion = when {
                topGap > 0f && canUp -> -topGap
                bottomGap > 0f && canDown -> bottomGap
                else -> 0f
            }

            // Speed is signed² with the sign kept, a quadratic ramp. Halfway into the ramp gives
            // 0.25 × maximum px/s, times delta.
            val signed = (intrusion / ramp).coerceIn(-1f, 1f)
            if (intrusion == 0f) continue
            viewport.scrollBy(signed * abs(signed) * maximum * delta)
        }
    }

    /**
     * Distance between the centres of the slot's bounds and this rectangle.
     */
    private fun Rect.distance(slot: ReorderSlot) = (slot.bounds.center - center).getDistance()
}
