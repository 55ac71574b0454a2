package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.UiSound
import org.melmevik.oneconfig.api.ui.v1.components.playUiSound
import org.melmevik.oneconfig.api.ui.v1.components.withItemMoved

/** Horizontally drag-sortable chips. */
internal class ChipReorder(private val scope: CoroutineScope) {
    // Set by the owner; a changed order is handed to [commit] when a drag ends.
    var base: List<String> = emptyList()
    var commit: (List<String>) -> Unit = {}

    var strip: LayoutCoordinates? = null
    val handles = HashMap<String, LayoutCoordinates>()
    var dragging by mutableStateOf<String?>(null)
        private set
    /** The chip the last drag started on; unlike [dragging], it is not cleared when the drag ends. */
    var dragged: String? = null
    private var pointer by mutableFloatStateOf(0f)
    private var startPointer = 0f
    private var startLeft = 0f
    /** Held from a move until the next [measured], keeps one layout pass to one step. */
    private var waiting = false
    private var total = 0f
    private val lefts = HashMap<String, Float>()
    private val widths = HashMap<String, Float>()
    private val slides = HashMap<String, Animatable<Float, AnimationVector1D>>()

    /** The order during a drag; [shown] falls back to [base] while the ids differ. */
    private var overrideIds by mutableStateOf<List<String>?>(null)
    val shown: List<String>
        get() = overrideIds?.takeIf { it.toSet() == base.toSet() } ?: base

    fun measured(ids: List<String>, newLefts: List<Float>, newWidths: List<Float>, width: Float) {
        waiting = false
        total = width
        // Forget ids no longer measured so the maps hold no stale chips.
        slides.keys.retainAll(ids.toSet())
        lefts.keys.retainAll(ids.toSet())
        widths.keys.retainAll(ids.toSet())
        handles.keys.retainAll(ids.toSet())
        val held = dragging
        ids.forEachIndexed { i, id ->
            val left = newLefts[i]
            widths[id] = newWidths[i]
            val old = lefts.put(id, left)
            val slide = slides[id]
            if (slide == null) slides[id] = Animatable(left)
            else if (old != left && id != held) scope.launch(start = CoroutineStart.UNDISPATCHED) {
                if (Motion.reduced) slide.snapTo(left) else slide.animateTo(left, spring(stiffness = 400f))
            }
        }
    }

    fun x(id: String, left: Float): Float = when (id) {
        dragging -> dragLeft()
        else -> slides[id]?.value ?: left
    }

    /** The x of a point in the id's handle, in strip space; null while either is unattached. */
    fun local(id: String, at: Offset): Float? {
        val root = strip?.takeIf { it.isAttached } ?: return null
        val own = handles[id]?.takeIf { it.isAttached } ?: return null
        return root.localPositionOf(own, at).x
    }

    fun start(id: String, at: Float): Boolean {
        if (dragging != null) return false
        // There is nothing to reorder with fewer than two chips, and an unmeasured chip has no
        // slide yet.
        if (base.size < 2 || slides[id] == null) return false
        // Starting from the slide's current value means a chip caught mid-animation does not jump.
        startLeft = slides[id]!!.value
        startPointer = at
        pointer = at
        overrideIds = shown
        dragged = id
        dragging = id
        playUiSound(UiSound.HudDragStart)
        return true
    }

    fun move(at: Float) {
        // Recorded even while waiting, so the chip still follows the pointer.
        pointer = at
        val id = dragging ?: return
        // Until the next measure, lefts still hold the old slots, so another swap now would test
        // against stale middles.
        if (waiting) return
        val from = shown
        val index = from.indexOf(id).takeIf { it >= 0 } ?: return
        val left = dragLeft()
        val right = left + (widths[id] ?: 0f)
        val to = when {
            // Moves one place at a time, once the dragged chip's right edge passes the next chip's
            // middle, or its left edge passes the previous chip's middle.
            index + 1 < from.size && right > middle(from[index + 1]) -> index + 1
            index > 0 && left < middle(from[index - 1]) -> index - 1
            else -> return
        }
        from.withItemMoved(index, to)?.let {
            overrideIds = it
            waiting = true
        }
    }

    fun end() {
        val id = dragging ?: return
        val order = overrideIds
        // Sync inside the launch, a pointer-up re-measure now keeps reading dragging = id,
        // so the dragged chip keeps the untouched live left.
        val slide = slides[id]
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Snapping to the drag position before clearing dragging avoids a jump; the chip then
            // springs to its measured slot.
            slide?.snapTo(dragLeft())
            dragging = null
            overrideIds = null
            if (order != null && order != base) commit(order)
            playUiSound(UiSound.HudDragEnd)
            val target = lefts[id] ?: return@launch
            val anim = slide ?: return@launch
            if (!Motion.reduced) {
                anim.animateTo(target, spring(stiffness = 400f))
            } else {
                anim.snapTo(target)
            }
        }
    }

    private fun middle(id: String): Float = (lefts[id] ?: 0f) + (widths[id] ?: 0f) / 2f

    private fun dragLeft(): Float {
        val own = dragging?.let { widths[it] } ?: 0f
        // Keeps the chip inside the strip: with startLeft 40, a 300 px pointer move, total 400 and
        // width 80, the raw 340 clamps to 320.
        return (startLeft + pointer - startPointer).coerceIn(0f, maxOf(0f, total - own))
    }
}
