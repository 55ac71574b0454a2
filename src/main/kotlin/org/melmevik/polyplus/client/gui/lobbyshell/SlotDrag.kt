/*
 * Drives drag-to-reorder of server slots in a Compose layout by tracking the pointer, a temporary
 * reordered list and one spring animation per slot. The layout reports slot rects through
 * measured, which creates or animates each slot's Animatable, and position then gives the offset
 * to draw each slot at. A drag runs start, then move or shift any number of times, then end. move
 * applies at most one reorder per layout pass, or marks a collapsed folder as the drop target. end
 * calls commit only when a folder was targeted or the key order changed, then springs the slot to
 * its measured rect.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.UiSound
import org.melmevik.oneconfig.api.ui.v1.components.playUiSound
import org.melmevik.oneconfig.api.ui.v1.components.withItemMoved
import kotlin.math.max

internal class SlotDrag(private val scope: CoroutineScope) {

    var base: List<ServerSlot> = emptyList()
    var grid = false
    /**
     * Receives the dragged entry, the final order (or base if no reorder happened) and the
     * targeted folder, which may be null.
     */
    var commit: (ServerEntry, List<ServerSlot>, String?) -> Unit = { _, _, _ -> }

    val handles = HashMap<String, LayoutCoordinates>()

    var content: LayoutCoordinates? = null

    var dragging: String? by mutableStateOf(null)
        private set
    var pointer: Offset by mutableStateOf(Offset.Zero)
        private set

    /**
     * Holds the reordered copy during a drag; start seeds it from shown and end clears it, so base
     * is never mutated here.
     */
    private var override: List<ServerSlot>? by mutableStateOf(null)
    val shown: List<ServerSlot> get() = override ?: base

    var dropFolder: String? by mutableStateOf(null)
        private set

    private var startPos = Offset.Zero
    private var startPointer = Offset.Zero

    // Set after a reorder until the next layout pass reports fresh rects.
    private var waiting = false
    private var total = Size.Zero

    val rects = HashMap<String, Rect>()
    private val slides = HashMap<String, Animatable<Offset, AnimationVector2D>>()

    /**
     * Maps a point from a slot handle's coordinates into content coordinates, returning null when
     * either layout is missing or detached.
     */
    fun local(key: String, at: Offset): Offset? {
        val page = content?.takeIf { it.isAttached } ?: return null
        val handle = handles[key]?.takeIf { it.isAttached } ?: return null
        return page.localPositionOf(handle, at)
    }

    /**
     * keys and newRects are parallel by index. State for keys that are gone is dropped. A new key
     * gets an Animatable placed at its rect with no motion. A known key whose top-left changed
     * slides there, except the held slot, which follows dragPos instead.
     */
    fun measured(keys: List<String>, newRects: List<Rect>, size: Size) {
        waiting = false
        total = size
        val live = keys.toSet()
        slides.keys.retainAll(live)
        rects.keys.retainAll(live)
        handles.keys.retainAll(live)
        val held = dragging
        keys.forEachIndexed { i, key ->
            val rect = newRects[i]
            val prev = rects.put(key, rect)
            val anim = slides[key]
            if (anim == null) {
                slides[key] = Animatable(rect.topLeft, Offset.VectorConverter)
            } else if (prev?.topLeft != rect.topLeft && key != held) {
                // UNDISPATCHED runs the block at once until its first suspension, so the slide
                // begins without waiting for a dispatch.
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    if (Motion.reduced) anim.snapTo(rect.topLeft) else anim.animateTo(rect.topLeft, spring(stiffness = 400f))
                }
            }
        }
    }

    fun position(key: String, natural: Offset): Offset =
        if (key == dragging) dragPos() else slides[key]?.value ?: natural

    /**
     * Refuses a second concurrent drag and any key not yet measured; startPos comes from the
     * animated value, so the slot starts from where it is currently drawn.
     */
    fun start(key: String, at: Offset): Boolean {
        if (dragging != null) return false
        val anim = slides[key] ?: return false
        startPos = anim.value
        startPointer = at
        pointer = at
        override = shown
        dragging = key
        playUiSound(UiSound.HudDragStart)
        return true
    }

    /**
     * Nudges the pointer vertically by `by` and then applies the same logic as a pointer move.
     */
    fun shift(by: Float) {
        if (dragging == null) return
        move(pointer + Offset(0f, by))
    }

    fun move(at: Offset) {
        pointer = at
        val key = dragging ?: return
        val current = shown
        val from = current.indexOfFirst { it.key == key }
        val self = rects[key] ?: return
        if (from < 0) return
        // Hit testing uses the centre of the dragged slot at its dragged position, checked against
        // the other slots' rects.
        val point = dragPos() + Offset(self.width / 2f, self.height / 2f)
        val hit = current.firstOrNull { it.key != key && rects[it.key]?.contains(point) == true }
        if (hit is FolderSlot && hit.collapsed) {
            dropFolder = hit.folder
            return
        }
        dropFolder = null
        // Rects still describe the layout from before the last reorder, so a new target would be
        // computed from stale positions.
        if (waiting) return
        val to = if (grid) gridTarget(current, from, point, hit)
        else listTarget(current, from, top = point.y - self.height / 2f, bottom = point.y + self.height / 2f)
        if (to == null || to == from) return
        // The target must lie within the span of movable slots, which are folders and saved
        // entries; with movable indices 2..5, a target of 1 is rejected.
        val movable = current.indices.filter { movable(current[it]) }
        if (movable.isEmpty() || to > movable.last() || to < movable.first()) return
        val moved = withItemMoved(current, from, to) ?: return
        override = moved
        waiting = true
    }

    fun end() {
        val key = dragging ?: return
        val order = override
        val folder = dropFolder
        val settle = slides[key]
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Snapping to the drag position first means that clearing dragging hands position over
            // to the Animatable without a jump.
            if (settle != null) settle.snapTo(dragPos())
            // Key sequences are compared, so dragging a slot back to its original place commits
            // nothing unless a folder was targeted.
            val reordered = order != null && order.map { it.key } != base.map { it.key }
            val entry = (base.firstOrNull { it.key == key } as? EntrySlot)?.entry
            dragging = null
            override = null
            dropFolder = null
            if (entry != null && (folder != null || reordered)) commit(entry, order ?: base, folder)
            playUiSound(UiSound.HudDragEnd)
            val rect = rects[key] ?: return@launch
            val target = rect.topLeft
            if (settle != null) {
                if (Motion.reduced) settle.snapTo(target) else settle.animateTo(target, spring(stiffness = 400f))
            }
        }
    }

    private fun movable(slot: ServerSlot): Boolean =
        slot is FolderSlot || slot is EntrySlot && slot.entry.kind == ServerKind.SAVED

    /**
     * An unmeasured slot counts as centred at 0.
     */
    private fun middle(slot: ServerSlot): Float = rects[slot.key]?.center?.y ?: 0f

    /**
     * Moves one step down once the bottom edge passes the next slot's centre, or one step up once
     * the top edge passes the previous slot's centre. With the next centre at 130 and a height of
     * 40, a centre point of 115 gives a bottom of 135, so the result is from + 1.
     */
    private fun listTarget(current: List<ServerSlot>, from: Int, top: Float, bottom: Float): Int? = when {
        from + 1 < current.size && bottom > middle(current[from + 1]) -> from + 1
        from > 0 && top < middle(current[from - 1]) -> from - 1
        else -> null
    }

    /**
     * Hitting a folder or group inserts the slot before or after it, depending on which half the
     * point is in, adjusting for the slot's own removal; with from 1, a folder at 4 and the point
     * above its centre, the result is 3. Section slots refuse, and with no hit a point right of
     * the row's last entry places the slot after that entry.
     */
    private fun gridTarget(current: List<ServerSlot>, from: Int, point: Offset, hit: ServerSlot?): Int? {
        if (hit != null) {
            val to = current.indexOf(hit)
            val rect = rects[hit.key] ?: return null
            return when (hit) {
                is EntrySlot -> to
                is FolderSlot, is GroupSlot -> if (point.y < rect.center.y) {
                    if (to > from) to - 1 else to
                } else {
                    if (to > from) to else to + 1
                }
                is SectionSlot -> null
            }
        }
        val row = current.filter {
            val rect = rects[it.key] ?: return@filter false
            point.y in rect.top..rect.bottom
        }
        // Only an entry can anchor the end of a row; any other rightmost slot yields no target.
        val last = row.maxByOrNull { rects[it.key]?.right ?: 0f } as? EntrySlot ?: return null
        if (point.x <= (rects[last.key]?.right ?: Float.MAX_VALUE)) return null
        val to = current.indexOf(last)
        return if (to > from) to else to + 1
    }

    // Pointer-driven position of the dragged slot, kept inside the content; in a list only the vertical axis follows.
    private fun dragPos(): Offset {
        val size = rects[dragging]?.size ?: Size.Zero
        val raw = startPos + (pointer - startPointer)
        // With a total width of 300 and a slot width of 100, x is clamped to 0..200.
        val x = if (grid) raw.x.coerceIn(0f, max(0f, total.width - size.width)) else startPos.x
        return Offset(x, raw.y.coerceIn(0f, max(0f, total.height - size.height)))
    }
}
